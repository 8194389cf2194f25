/*
 * Inflates a player with two seek bars whose progress is a time in ms, keeps the gap between them
 * within maxDuration, and on save runs an ffmpeg stream copy of that span. setMaxDuration must
 * come before setVideoURI, which sets the end bar from it. The trim listener must be set before
 * either button is pressed, since both buttons call it without a null check. Results and errors
 * flow back through TrimVideoListener.
 */
package com.welsalor.mp3.mp3cutter.model.videoTrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces.HgLVideoListener;
import com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces.TrimVideoListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

/**
 * Shows a video, lets the user set where the part to keep starts and ends (at most maxDuration
 * ms apart), and copies that part with ffmpeg into the destination folder.
 */
public class HgLVideoTrimmer extends FrameLayout {
    private final VideoView videoView;
    private final TextView infoText, startText, endText;
    private final SeekBar startBar, endBar;
    private TrimVideoListener trimListener;
    private HgLVideoListener videoListener;
    private String destinationPath;
    private String sourcePath;
    /**
     * Longest allowed gap between the bars in ms. It stays 0 until setMaxDuration is called, and
     * with 0 any gap pulls the other bar onto the one being moved.
     */
    private int maxDuration;

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trimVideoView);
        infoText = findViewById(R.id.tvVideoInfo);
        startText = findViewById(R.id.tvTrimStart);
        endText = findViewById(R.id.tvTrimEnd);
        startBar = findViewById(R.id.seekBarTrimStart);
        endBar = findViewById(R.id.seekBarTrimEnd);
        // One listener serves both bars, and setProgress calls reach it too, so the corrective
        // setProgress below re-enters it once; by then the gap is at most maxDuration and nothing
        // more moves. With maxDuration 10000, dragging the end bar from 10000 to 15000 sets the
        // start bar to 5000.
        SeekBar.OnSeekBarChangeListener limits = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // keeps the part no longer than maxDuration by moving the other end
                if (endBar.getProgress() - startBar.getProgress() > maxDuration) {
                    if (seekBar == startBar) {
                        endBar.setProgress(progress + maxDuration);
                    } else {
                        startBar.setProgress(progress - maxDuration);
                    }
                }
                startText.setText(formatTime(startBar.getProgress()));
                endText.setText(formatTime(endBar.getProgress()));
                // Only the start bar seeks the video, so the preview shows where the kept part
                // begins.
                if (seekBar == startBar) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(limits);
        endBar.setOnSeekBarChangeListener(limits);
        findViewById(R.id.btnTrimCancel).setOnClickListener(v -> trimListener.onTrimCancelled());
        findViewById(R.id.btnTrimSave).setOnClickListener(v -> trim());
    }

    /**
     * Minutes are not wrapped at an hour: 3725000 ms gives 62:05.
     */
    private static String formatTime(long ms) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(TrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnHgLVideoListener(HgLVideoListener listener) {
        videoListener = listener;
    }

    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoURI(Uri uri) {
        // The URI's path part is used as a file path by both the metadata retriever and ffmpeg.
        sourcePath = uri.getPath();
        int duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourcePath);
            // A missing duration makes parseInt throw, and a path the retriever can't open throws
            // too; both are RuntimeExceptions caught below.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try { retriever.release(); } catch (Exception e) { }
        } catch (RuntimeException e) {
            // a length that can't be read leaves both ends at 0
        }
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        // The first part offered starts at 0 and is at most maxDuration long: a 60000 ms video
        // with maxDuration 30000 starts as 00:00 to 00:30.
        endBar.setProgress(Math.min(duration, maxDuration));
        infoText.setText(getContext().getString(R.string.time) + " " + formatTime(duration));
        videoView.setOnPreparedListener(mp -> {
            if (videoListener != null) {
                videoListener.onVideoReady();
            }
        });
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void trim() {
        final int start = startBar.getProgress();
        final int total = endBar.getProgress() - start;
        // A zero or negative span reports an error and starts no ffmpeg run.
        if (total <= 0) {
            trimListener.onTrimError(getContext().getString(R.string.end_before_start));
            return;
        }
        videoView.pause();
        String name = new File(sourcePath).getName();
        // Keeps the text before the last dot and adds the current time in ms, so clip.avi becomes
        // clip_<ms>.mp4 and repeated trims get new names. A name without a dot makes substring
        // throw.
        final File output = new File(destinationPath, name.substring(0, name.lastIndexOf('.')) + "_"
                + System.currentTimeMillis() + ".mp4");
        // Times go to ffmpeg in seconds: start 1500 and total 3000 give -ss 1.5 and -t 3.0.
        // Putting -ss before -i seeks the input, and -c copy copies the streams without
        // re-encoding.
        String[] command = {"-ss", String.valueOf(start / 1000.0), "-i", sourcePath,
                "-t", String.valueOf(total / 1000.0), "-c", "copy", output.getAbsolutePath()};
        trimListener.onTrimStart();
        try {
            FFmpeg.getInstance(getContext()).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String line) {
                    // Reads ffmpeg's progress lines: the 11 characters after time=, such as
                    // 00:00:02.50, split into hours, minutes and seconds, give 2500 ms. The result
                    // is capped at total so progress never passes it.
                    int index = line.indexOf("time=");
                    if (index >= 0 && line.length() >= index + 16) {
                        String[] parts = line.substring(index + 5, index + 16).split(":");
                        if (parts.length == 3) {
                            int done = (int) ((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                                    + Double.parseDouble(parts[2])) * 1000);
                            trimListener.onTrimProgress(Math.min(done, total), total);
                        }
                    }
                }

                @Override
                public void onSuccess(String message) {
                    trimListener.onTrimFinished(output);
                }

                @Override
                public void onFailure(String message) {
                    trimListener.onTrimError(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A command already running in the shared ffmpeg instance ends as an error instead.
            trimListener.onTrimError(e.getMessage());
        }
    }

    /**
     * Stops the video view's playback.
     */
    public void destroy() {
        videoView.stopPlayback();
    }
}
