/*
 * Holds one audio entry: its path, title and thumbnail, a start and end time, and a duration, with
 * a copy constructor and plain accessors. Nothing here checks that start comes before end or lies
 * within the duration. The main constructor takes title first and path second, so swapping the two
 * strings still compiles.
 */
package com.welsalor.mp3.mp3cutter.model;

import android.graphics.Bitmap;

public class AudioItem {
    private String path;
    private String title;
    private Bitmap thumbnail;
    private long startTime = 0;
    private long endTime = 0;
    private long duration;

    /**
     * Copies each of the six fields from item. The Bitmap is shared by reference and not
     * duplicated, so a change to its pixels shows in both objects.
     */
    public AudioItem(AudioItem item){
        path = item.getPath();
        thumbnail = item.getThumbnail();
        startTime = item.getStartTime();
        duration = item.getDuration();
        endTime = item.endTime;
        title = item.title;
    }

    public AudioItem(String title, String path, Bitmap thumbnail, long startTime, long endTime, long duration) {
        this.path = path;
        this.thumbnail = thumbnail;
        this.startTime = startTime;
        this.duration = duration;
        this.endTime = endTime;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Takes an int but writes the same long field as setStartTimeMs, widening the value on the
     * way.
     */
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStartTimeMs(long startTime) {
        this.startTime = startTime;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
