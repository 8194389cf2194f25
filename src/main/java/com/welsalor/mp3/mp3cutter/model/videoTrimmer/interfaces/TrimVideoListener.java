/*
 * Receives the trimmer's events: start, progress in ms out of the total, the finished output file,
 * cancel, or an error message.
 */
package com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces;

import java.io.File;

public interface TrimVideoListener {
    void onTrimStart();

    void onTrimFinished(File file);

    void onTrimCancelled();

    void onTrimError(String message);

    void onTrimProgress(int done, int total);
}
