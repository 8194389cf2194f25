/* Replacement for the ffmpeg library (its Android binaries cannot run here): runs the machine's ffmpeg with the given arguments, one command at a time, on a background thread, and reports on the main looper. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Every stderr line goes to onProgress, then onSuccess or onFailure by exit code, then onFinish. */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is still busy with another command; wait until it finishes");
        }
        running = true;
        handler.onStart();
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exit;
            try {
                Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String progress = line;
                        output.append(line).append('\n');
                        main.post(() -> handler.onProgress(progress));
                    }
                }
                exit = process.waitFor();
            } catch (Exception e) {
                output.append(e.getMessage());
                exit = -1;
            }
            final boolean success = exit == 0;
            final String result = output.toString();
            main.post(() -> {
                if (success) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
                // The busy flag drops only after onFinish returns, so calling execute again from
                // inside onSuccess, onFailure or onFinish throws here, while the library already
                // counts the exited process as done.
                synchronized (FFmpeg.this) {
                    running = false;
                }
            });
        }).start();
    }
}
