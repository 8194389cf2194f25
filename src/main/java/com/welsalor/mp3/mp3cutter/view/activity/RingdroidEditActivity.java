/*
 * Reads the song's length from the metadata retriever and lets two seek bars in ms mark the part.
 * It previews that part with a MediaPlayer, which a polling Runnable stops at the end bar. On
 * save, it asks the setup dialog for name, format, bitrate and folder, then AudioCutter cuts from
 * start to end. player is non-null only while a preview is set up, and the play button toggles on
 * that.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.model.AudioCutter;
import com.welsalor.mp3.mp3cutter.model.CompletionCallback;
import com.welsalor.mp3.mp3cutter.service.MyService;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;
import com.welsalor.mp3.mp3cutter.view.fragment.ConvertFragment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

/**
 * Cut screen: the user sets where the part of the song given as EXTRA_FILE_PATH starts and ends,
 * can play that part, and saves it through the setup dialog; AudioCutter cuts it with ffmpeg.
 */
public class RingdroidEditActivity extends MyBaseActivityWithAds implements CompletionCallback, ConvertFragment.MergeOptionsListener {
    private String path;
    private SeekBar startBar, endBar;
    private TextView startText, endText;
    private ImageView playButton;
    private MediaPlayer player;
    private ConvertFragment convertFragment;
    /**
     * Main-thread handler that runs partWatcher; stopPlaying removes its pending posts.
     */
    private final Handler handler = new Handler();

    /**
     * Stops playback once it reaches the end of the part.
     */
    private final Runnable partWatcher = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms while playing, so playback can pass the end bar by up to about
            // 100 ms. With start 1000 and end 4000, it stops about 3000 ms after starting. A
            // stopped or cleared player ends the polling without posting again.
            if (player != null && player.isPlaying()) {
                if (player.getCurrentPosition() >= endBar.getProgress()) {
                    stopPlaying();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        path = getIntent().getStringExtra(AudioSelectActivity.EXTRA_FILE_PATH);
        // If the length can't be read, a toast says so and duration stays 0, leaving both bars
        // with a maximum of 0.
        int duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try { retriever.release(); } catch (Exception e) { }
        } catch (RuntimeException e) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        ((TextView) findViewById(R.id.tvSongName)).setText(new File(path).getName());
        ((TextView) findViewById(R.id.tvSongLength)).setText(formatTime(duration));
        startText = findViewById(R.id.tvStartTime);
        endText = findViewById(R.id.tvEndTime);
        startBar = findViewById(R.id.seekBarStart);
        endBar = findViewById(R.id.seekBarEnd);
        playButton = findViewById(R.id.btnPlayPart);
        startBar.setMax(duration);
        endBar.setMax(duration);
        SeekBar.OnSeekBarChangeListener labels = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startText.setText(formatTime(startBar.getProgress()));
                endText.setText(formatTime(endBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(labels);
        endBar.setOnSeekBarChangeListener(labels);
        startBar.setProgress(0);
        endBar.setProgress(duration);
        // setProgress only reports a change, so for a 0 duration neither call above fires the
        // listener; the labels are filled here directly.
        labels.onProgressChanged(endBar, duration, false);
        playButton.setOnClickListener(v -> {
            if (player != null) {
                stopPlaying();
            } else {
                playPart();
            }
        });
        findViewById(R.id.btnSavePart).setOnClickListener(v -> save());
    }

    private static String formatTime(long ms) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    /**
     * prepare is synchronous, so seekTo and start run on a ready player. Any failure goes through
     * stopPlaying, which releases the half-built player and resets the button.
     */
    private void playPart() {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.seekTo(startBar.getProgress());
            player.start();
            playButton.setImageResource(R.drawable.ic_pause);
            handler.post(partWatcher);
        } catch (Exception e) {
            stopPlaying();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlaying() {
        // Removing the pending watcher first keeps it from touching a released player, and
        // clearing player makes the next click play again. With nothing playing, this only resets
        // the button.
        handler.removeCallbacks(partWatcher);
        if (player != null) {
            player.release();
            player = null;
        }
        playButton.setImageResource(R.drawable.bt_play);
    }

    private void save() {
        // Start and end are read before the dialog opens, so moving the bars while it is open
        // doesn't change the cut. An end at or before the start only shows a toast.
        final int start = startBar.getProgress();
        final int end = endBar.getProgress();
        if (end <= start) {
            Toast.makeText(this, getString(R.string.end_before_start), Toast.LENGTH_SHORT).show();
            return;
        }
        stopPlaying();
        String name = new File(path).getName();
        ConfirmDialog.show(this, name, new ConfirmDialog.NameInputCallback() {
            @Override
            public void onSetup(String newName, String format, String bitrate, String dir) {
                convertFragment = new ConvertFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layoutRingdroidEdit, convertFragment, ConvertFragment.class.getName()).commit();
                // deleteOnFinish is a static flag shared with AudioCutter: it is cleared before
                // each cut here and set again by onCancel.
                AudioCutter.deleteOnFinish = false;
                new AudioCutter(RingdroidEditActivity.this, RingdroidEditActivity.this).cutAudio(path,
                        AudioSelectActivity.outputPath(RingdroidEditActivity.this, newName, format, dir),
                        start, end, convertFragment.getProgressCallback(), bitrate);
            }
        }, null, null);
    }

    /**
     * The null check and reset let cancel, failure and background calls come in any order without
     * removing the fragment twice.
     */
    private void removeConvertFragment() {
        if (convertFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(convertFragment).commit();
            convertFragment = null;
        }
    }

    @Override
    public void onComplete(boolean success, String output) {
        if (success) {
            // On success the output path goes to openResult; the progress fragment is removed only
            // on failure.
            AudioSelectActivity.openResult(this, output);
        } else {
            removeConvertFragment();
            Toast.makeText(this, getString(R.string.cover_fault), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResult(Uri uri) {
    }

    @Override
    public void onCancel() {
        removeConvertFragment();
        AudioCutter.deleteOnFinish = true;
    }

    @Override
    public void onRunInBackground() {
        // Starts MyService as a foreground service and drops the progress fragment; the cut itself
        // is not cancelled here.
        ContextCompat.startForegroundService(this, new Intent(this, MyService.class));
        removeConvertFragment();
    }

    @Override
    protected void onDestroy() {
        // Releases a preview player that is still set up, so it doesn't outlive the screen.
        stopPlaying();
        super.onDestroy();
    }
}
