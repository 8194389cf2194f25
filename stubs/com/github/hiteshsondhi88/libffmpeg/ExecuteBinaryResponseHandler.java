/* Replacement for the ffmpeg library (its Android binaries cannot run here): runs the machine's ffmpeg with the given arguments, one command at a time, on a background thread, and reports on the main looper. */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
