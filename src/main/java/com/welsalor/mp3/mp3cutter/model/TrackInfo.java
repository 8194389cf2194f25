/*
 * Holds a track's id, path, title, artist, album and duration, all set through one constructor and
 * changeable through setters. The duration is an int, unlike the long durations used in AudioItem.
 */
package com.welsalor.mp3.mp3cutter.model;

public class TrackInfo {
    int id;
    String path, title, artist, album;
    int duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * The arguments come in the order id, title, path, artist, duration, album. Title and path are
     * both strings, so passing them in the wrong order compiles without error.
     */
    public TrackInfo(int id, String title, String path, String artist, int duration, String album) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.artist = artist;
        this.duration = duration;
        this.album = album;
    }
}
