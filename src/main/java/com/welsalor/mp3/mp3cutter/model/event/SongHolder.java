/*
 * Wraps one AudioItem in a distinct type; the song can be replaced later through setSong.
 */
package com.welsalor.mp3.mp3cutter.model.event;

import com.welsalor.mp3.mp3cutter.model.AudioItem;

public class SongHolder {
    AudioItem song;

    public SongHolder(AudioItem song){
        this.song = song;
    }

    public AudioItem getSong() {
        return song;
    }

    public void setSong(AudioItem song) {
        this.song = song;
    }
}
