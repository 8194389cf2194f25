/*
 * Pairs a VideoItem with an int position; the constructor takes the video first and the position
 * second. Both can be replaced by setters, and the class matches SongEntry without the AudioItem.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.view.library_video.VideoItem;

public class VideoSlot {
    int position;
    VideoItem video;

    public VideoSlot(VideoItem video, int position){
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
}
