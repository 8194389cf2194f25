/*
 * Receives a finished job's success flag and its output name, as AudioCutter and AudioMerger
 * report them.
 */
package com.welsalor.mp3.mp3cutter.model;

public interface CompletionCallback {
    void onComplete(boolean success, String output);
}
