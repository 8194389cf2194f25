package com.welsalor.mp3.mp3cutter.model;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.welsalor.mp3.mp3cutter.model.event.StatusMessage;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds an ffmpeg command that re-encodes one audio file to MP3 at a chosen bitrate, then reports
 * progress and the outcome to the listener and on the EventBus.
 */
public class AudioCutter {
    // output file
    String outputName = "";
    // completion callback
    CompletionCallback listener;
    Context context;
    // when set, the finished output is passed to MediaFiles.deleteFiles instead of being reported
    public static boolean deleteOnFinish = false;

    //Constructor
    public AudioCutter(Context context, CompletionCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    // method to re-encode provided audio at the chosen bitrate
    public void cutAudio(String path, String outputName, long duration, ProgressCallback callback, String mQuality) {
        cutAudio(path, outputName, null, duration, callback, mQuality);
    }

    // method to cut the part from startMs to endMs of provided audio, re-encoded at the chosen bitrate
    public void cutAudio(String path, String outputName, long startMs, long endMs, ProgressCallback callback, String mQuality) {
        String[] part = {"-ss", String.valueOf(startMs / 1000.0), "-t", String.valueOf((endMs - startMs) / 1000.0)};
        cutAudio(path, outputName, part, endMs - startMs, callback, mQuality);
    }

    private void cutAudio(String path, String outputName, String[] part, long duration, ProgressCallback callback, String mQuality) {
        Log.d("asf", "startMerge: " + mQuality);

        this.outputName = outputName;
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(path);
        if (part != null) {
            cmd.addAll(Arrays.asList(part));
        }
        cmd.add("-codec:a");
        // an .aac (ADTS) file holds only AAC; the other formats take MP3
        cmd.add(outputName.endsWith(".aac") ? "aac" : "libmp3lame");
        cmd.add("-b:a");
        // The text before 'K' becomes the bitrate, so "128Kbps" gives "128k". A "16" choice is
        // sent as "15k" instead.
        String quality = mQuality.substring(0, mQuality.indexOf('K'));
        if (quality.equals("16"))
            cmd.add("15k");
        else
            cmd.add(quality + "k");

        cmd.add(outputName);
        String[] command = new String[cmd.size()];
        command = cmd.toArray(command);
        // Dividing by 1000 puts the total in the same seconds unit that parseTime returns, so
        // progress and total can be compared.
        runFfmpeg(command, duration / 1000, callback);
    }

    /**
     * Failure reports false on both the listener and the bus. Success itself is reported from
     * onFinish, once onSuccess has come. If a command is already running, only the listener is
     * told and nothing is posted.
     */
    private void runFfmpeg(String[] command, final long duration, final ProgressCallback callback) {
        try {
            FFmpeg.getInstance(context).execute(command, new ExecuteBinaryResponseHandler() {
                boolean succeeded = false;

                @Override
                public void onFailure(String s) {
                    Log.d("####$", "FAILED with output : " + s);
                    listener.onComplete(false, outputName);
                    EventBus.getDefault().post(new StatusMessage(false, outputName));
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("####$", "Success : " + s);
                    succeeded = true;
                }

                @Override
                public void onProgress(String s) {
                    // The 11 characters after "time=" are taken as "HH:MM:SS.cc", e.g.
                    // "00:01:05.32"; a line without such a time (e.g. "time=N/A") is skipped.
                    if (s.contains("time=")) {
                        // a potential progress line
                        int index = s.indexOf("time=") + 5;
                        long time;
                        try {
                            time = parseTime(s.substring(index, index + 11));
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            return;
                        }
                        if (callback != null) {
                            callback.onProgress((int) time, (int) duration);

                        }
                    }
                }

                @Override
                public void onStart() {
                    Log.d("####$", "start: ");
                }

                @Override
                public void onFinish() {
                    Log.d("####$", "finishj: ");
                    // onFinish is reached after failure too, so success is reported only when
                    // onSuccess came first.
                    if (AudioCutter.deleteOnFinish) {
                        ArrayList<String> mFileList = new ArrayList<>();
                        mFileList.add(outputName);
                        MediaFiles.deleteFiles(context, null, mFileList);
                    } else if (succeeded) {
                        listener.onComplete(true, outputName);
                        EventBus.getDefault().post(new StatusMessage(true, outputName));
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            listener.onComplete(false, outputName);
            Log.d("####$", "catch: " + e.getMessage());
        }
    }

    /**
     * Puts one "-i" before all the paths, so only the first counts as an input. Both branches of
     * the loop add the same path.
     */
    private String[] buildCopyArgs(ArrayList<String> mAudios, String outputName) {

        ArrayList<String> cmdList = new ArrayList<>();
        cmdList.add("-i");
        for (int index = 0; index < mAudios.size(); index++) {
            if (index == mAudios.size() - 1) {
                cmdList.add(mAudios.get(index));
            } else {
                cmdList.add(mAudios.get(index));
            }
        }
        cmdList.add("-acodec");
        cmdList.add("copy");
        cmdList.add(outputName);
        String[] command = new String[cmdList.size()];
        command = cmdList.toArray(command);
        return command;
    }


    /**
     * Gives whole seconds and drops the fraction: "01:02:03.45" becomes 3600 + 120 + 3 = 3723.
     */
    private long parseTime(String time) {
        long retVal = 0;

        String[] parts = time.split(":");

        String[] parts2 = parts[2].split("\\.");

        retVal = retVal + Integer.parseInt(parts[0]) * 60 * 60 * 1;
        retVal = retVal + Integer.parseInt(parts[1]) * 60 * 1;
        retVal = retVal + Integer.parseInt(parts2[0]) * 1;

        return retVal;
    }

}
