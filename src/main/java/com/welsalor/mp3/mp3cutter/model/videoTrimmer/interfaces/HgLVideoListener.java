/*
 * Callback the trimmer fires once its video view has prepared the video.
 */
package com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces;

public interface HgLVideoListener {
    void onVideoReady();
}
