/*
 * Callback through which a list owner removes an entry by its index.
 */
package com.welsalor.mp3.mp3cutter.view.library_video;

public interface VideoItem {
    void onVideoRemoved(int itemIndex);
}
