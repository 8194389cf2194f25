package com.welsalor.mp3.mp3cutter.model;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.welsalor.mp3.mp3cutter.model.event.StatusMessage;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Joins several audio files in order with ffmpeg's concat filter and re-encodes the result to MP3
 * at the chosen bitrate.
 */
public class AudioMerger {
    // output file
    String outputName = "";
    // merge callback
    CompletionCallback callback;
    Context context;
    // when set, the finished output is passed to MediaFiles.deleteFiles instead of being reported
    public static boolean deleteOnFinish = false;

    //Constructor
    public AudioMerger(Context context, CompletionCallback listener) {
        this.context = context;
        this.callback = listener;
    }

    // method to merge provided audio
    public void mergeAudio(ArrayList<String> mAudios, String outputName, long duration, ProgressCallback progressCallback, String mQuality) {
        Log.d("asf", "startMerge: " + mQuality);

        this.outputName = outputName;
        ArrayList<String> cmdList = new ArrayList<>();

        for (String path : mAudios) {
            cmdList.add("-i");
            cmdList.add(path);
        }

        cmdList.add("-filter_complex");
        String index = "";
        for (int i = 0; i < mAudios.size(); i++) {
            // Labels the first audio stream of each input, so three files give
            // "[0:0][1:0][2:0]concat=n=3:v=0:a=1". The count must match the number of inputs.
            index += "[" + i + ":0]";
        }
        index += "concat=n=" + mAudios.size() + ":v=0:a=1";
        cmdList.add(index + "[out]");
        cmdList.add("-map");
        // Writes only the concatenated stream to the output.
        cmdList.add("[out]");
        cmdList.add("-codec:a");
        // an .aac (ADTS) file holds only AAC; the other formats take MP3
        cmdList.add(outputName.endsWith(".aac") ? "aac" : "libmp3lame");
        cmdList.add("-b:a");
        String quality = mQuality.substring(0, mQuality.indexOf('K'));
        Log.d("asf", "startMerge: " + quality);

        // A "16" choice is sent as "15k"; any other value becomes value+"k".
        if (quality.equals("16"))
            cmdList.add("15k");
        else
            cmdList.add(quality + "k");
        cmdList.add(outputName);

        String[] command = new String[cmdList.size()];
        command = cmdList.toArray(command);
        runFfmpeg(command, duration / 1000, progressCallback);
    }

    /**
     * Failure is reported as false on both the callback and the bus, but success only from
     * onFinish, once onSuccess has come. If a command is already running, only the callback hears
     * of it.
     */
    private void runFfmpeg(String[] command, final long duration, final ProgressCallback progressCallback) {
        try {
            FFmpeg.getInstance(context).execute(command, new ExecuteBinaryResponseHandler() {
                boolean succeeded = false;

                @Override
                public void onFailure(String s) {
                    Log.d("####$", "FAILED with output : " + s);
                    callback.onComplete(false, outputName);
                    EventBus.getDefault().post(new StatusMessage(false, outputName));
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("####$", "Success : " + s);
                    succeeded = true;
                }

                @Override
                public void onProgress(String s) {
                    if (s.contains("time=")) {
                        // a potential progress line
                        int index = s.indexOf("time=") + 5;
                        // Reads "HH:MM:SS.cc" from the 11 characters after "time="; a line
                        // without such a time (e.g. "time=N/A") is skipped.
                        long time;
                        try {
                            time = parseTime(s.substring(index, index + 11));
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            return;
                        }
                        if (progressCallback != null) {
                            progressCallback.onProgress((int) time, (int) duration);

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
                    // onFinish also comes after a failure, so success is reported only when
                    // onSuccess came first.
                    if (AudioMerger.deleteOnFinish) {
                        ArrayList<String> mFileList = new ArrayList<>();
                        mFileList.add(outputName);
                        MediaFiles.deleteFiles(context, null, mFileList);
                    } else if (succeeded) {
                        callback.onComplete(true, outputName);
                        EventBus.getDefault().post(new StatusMessage(true, outputName));
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            callback.onComplete(false, outputName);
            Log.d("####$", "catch: " + e.getMessage());
        }
    }

    /**
     * Returns whole seconds, e.g. "00:02:10.50" gives 130.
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
