/*
 * Receives a progress value and a total as ints; AudioCutter passes both in whole seconds.
 */
package com.welsalor.mp3.mp3cutter.model;

public interface ProgressCallback {
    void onProgress(int progress, int total);
}
