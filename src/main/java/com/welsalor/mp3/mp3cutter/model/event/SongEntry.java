/*
 * Bundles an AudioItem, a VideoItem and a position into one object, and the constructor takes them
 * in that order. Nothing requires both the song and the video to be set. Each field can be
 * replaced through its setter.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.view.library_video.VideoItem;

public class SongEntry {
    AudioItem song;
    VideoItem video;
    int position;

    public SongEntry(AudioItem song, VideoItem video, int position) {
        this.song = song;
        this.video = video;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public VideoItem getVideo() {
        return video;
    }

    public void setVideo(VideoItem video) {
        this.video = video;
    }

    public AudioItem getSong() {
        return song;
    }

    public void setSong(AudioItem song) {
        this.song = song;
    }
}
