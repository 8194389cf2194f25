/*
 * Plays one audio item handed over as a sticky ItemHolder event. The user can pause and resume it,
 * skip 5 seconds either way, drag a seek bar, share the file, or set it as the alarm, ringtone or
 * notification sound. The order matters: onCreate binds the views, and registering in onStart then
 * delivers the sticky event; since titleText is set by then, startPlayback prepares and starts the
 * MediaPlayer. The seek bar is not read from the player; CountDownTimer instances add 250 to its
 * progress every 250 ms. The shared fields position, pausedPosition, playState and timer carry the
 * time left and the play state between the button handlers.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemHolder;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CuttedActivity extends MyBaseActivityWithAds implements View.OnClickListener{
    public static final String URI_SONG = "URI_SONG";
    /**
     * Only STATE_PLAYING, STATE_PAUSED and STATE_FINISHED are ever assigned. playState starts at
     * 1, which matches none of them, so the play button does nothing until startPlayback sets
     * STATE_PLAYING.
     */
    private final static int STATE_INITIAL = 999, STATE_PREPARED = 998, STATE_ERROR = 997, STATE_PLAYING = 1002, STATE_PAUSED = 1003, STATE_FINISHED = 1004;
    private TextView titleText;
    private TextView progressText;
    private TextView durationText;
    /**
     * One player serves the whole activity: pause stops and re-prepares it rather than creating a
     * new one, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private SeekBar seekBar;
    private Button setAsButton;
    ThemeItem song = null;
    boolean isSeeking = false;
    /**
     * Milliseconds left in the running timer, updated on each tick. It sets the length of the next
     * timer after a resume or a skip.
     */
    long position = 0;
    /**
     * Player position captured on pause, sought to again on resume.
     */
    int pausedPosition = 0;
    int playState = 1;
    ImageView backButton;
    ImageView shareButton;
    ImageView homeButton;
    ImageView previousButton;
    ImageView playButton;
    ImageView nextButton;
    /**
     * Replaced by a new instance on every start, resume, skip or seek-from-stopped. The old one is
     * cancelled first where it could still be running.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutted);
        setSupportActionBar(findViewById(R.id.toolbar));
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here, after onCreate has bound the views, is what makes the sticky
        // ItemHolder arrive when titleText is non-null.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        if (mediaPlayer.isPlaying()) {
            // the same as pressing pause, so the timer stops too and play resumes from here
            onClick(playButton);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Runs on the main thread, either at registration for an already posted sticky event or on a
     * later post. Removing the sticky event keeps a later onStart from delivering it again and
     * re-running startPlayback on a player that already has a data source.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongEvent(ItemHolder holder) {
        if (holder != null) {
            song = holder.getItem();
            if (titleText != null)
            {
                startPlayback();
            }
            EventBus.getDefault().removeStickyEvent(holder);
        }
    }

    @Override
    public void onBackPressed() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onBackPressed();
    }

    private void initViews() {
        titleText = findViewById(R.id.tvTitle);
        seekBar = findViewById(R.id.seekBar);
        setAsButton = findViewById(R.id.btnSetAs);
        progressText = findViewById(R.id.tvProgress);
        durationText = findViewById(R.id.tvSumTime);
        backButton = findViewById(R.id.btnBackPlay);
        shareButton = findViewById(R.id.btnSharePlay);
        homeButton = findViewById(R.id.btnHomePlay);
        previousButton = findViewById(R.id.btnPre);
        playButton = findViewById(R.id.btnPlay);
        nextButton = findViewById(R.id.btnNext);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetAsDialog();
            }
        });
        if (song != null) {
            finish();
        }

        // After playback completes, this resets the time left, shows the play icon and marks the
        // state FINISHED. The next press on play then restarts from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                position = 0;
                playButton.setImageResource(R.drawable.bt_play);
                playState = STATE_FINISHED;
            }
        });

    }

    /**
     * Takes the title from the item, the displayed length from its subtitle and the file path from
     * its description. It prepares the player synchronously, sizes the seek bar to the player's
     * duration in ms, and starts a timer covering the whole length.
     */
    private void startPlayback() {
        titleText.setText(song.getTitle());
        // The subtitle must hold the length in ms as a decimal integer; anything else throws
        // NumberFormatException here.
        long milliSeconds = Integer.parseInt(song.getSubtitle());
        // Minutes are within the hour, so 3,723,000 ms shows as "01:02:03".
        String time =String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliSeconds), TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60, TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
        durationText.setText(time);
        progressText.setText("00:00:00");
        try {
            mediaPlayer.setDataSource(song.getDescription());
            // If prepare throws, the error is printed and nothing is played.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);
        // Progress is advanced by a fixed 250 per tick instead of being read from the player, so
        // it only tracks elapsed ms while ticks keep pace. Each tick's remaining time goes into
        // position.
        timer = new CountDownTimer(duration, 250) {
            @Override
            public void onTick(long millis) {
                position = millis;
                seekBar.setProgress(seekBar.getProgress() + 250);
            }

            @Override
            public void onFinish() {

            }
        };
        mediaPlayer.start();
        timer.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playState = STATE_PLAYING;
        // Returning false lets the SeekBar still handle the touch. The flag lets onProgressChanged
        // tell a user drag apart from the timer's own setProgress calls.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isSeeking = true;
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // When the player is stopped it is started first and then seeked, the play button
                // switches to pause, and a timer counts down the rest.
                if (isSeeking) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(i);
                    } else {
                        mediaPlayer.start();
                        mediaPlayer.seekTo(i);
                        playState = STATE_PLAYING;
                        playButton.setImageResource(R.drawable.ic_pause);
                        // Time left is the bar length minus the drop point: with a max of 180,000
                        // and a seek to 60,000, the new timer runs 120,000 ms.
                        position = seekBar.getMax() - i;
                        timer = new CountDownTimer(position, 250) {
                            @Override
                            public void onTick(long millis) {
                                position = millis;
                                seekBar.setProgress(seekBar.getProgress() + 250);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        timer.start();
                    }
                }
                // Same hh:mm:ss layout as the total length: 75,500 ms shows as "00:01:15".
                String timeText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(i), TimeUnit.MILLISECONDS.toMinutes(i) % 60, TimeUnit.MILLISECONDS.toSeconds(i) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(i)));
                progressText.setText(timeText);
                // Cleared after each change so that later timer-driven progress updates do not
                // seek the player.
                isSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * One listener serves all three rows, mapping them to alarm, ringtone and notification. Any
     * click dismisses the dialog.
     */
    private void showSetAsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_set_as);
        LinearLayout layoutBaoThuc = dialog.findViewById(R.id.layoutBaoThucDilaogSetAs);
        LinearLayout layoutNhacChuong = dialog.findViewById(R.id.layoutNhacChuongDilaogSetAs);
        LinearLayout layoutNotification = dialog.findViewById(R.id.layoutBaoTNDilaogSetAs);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layoutBaoThucDilaogSetAs:
                        setAsAlarm();
                        break;
                    case R.id.layoutNhacChuongDilaogSetAs:
                        setAsRingtone();
                        break;
                    case R.id.layoutBaoTNDilaogSetAs:
                        setAsNotification();
                        break;

                }
                dialog.dismiss();
            }
        };
        layoutBaoThuc.setOnClickListener(listener);
        layoutNhacChuong.setOnClickListener(listener);
        layoutNotification.setOnClickListener(listener);
        dialog.show();
    }

    // Each action code also serves as the request code for the write-settings grant.
    private void setAsAlarm() {
            if (MediaFiles.canWriteSettings(this)) {
                MediaFiles.setAsDefaultRingtone(song, this, MediaFiles.ACTION_SET_ALARM);
            } else {
                requestWriteSettings(MediaFiles.ACTION_SET_ALARM);
            }

    }

    /**
     * Same flow as setAsAlarm, with the notification action code.
     */
    private void setAsNotification() {
            if (MediaFiles.canWriteSettings(this)) {
                MediaFiles.setAsDefaultRingtone(song, this, MediaFiles.ACTION_SET_NOTIFICATION);
            } else {
                requestWriteSettings(MediaFiles.ACTION_SET_NOTIFICATION);
            }

    }

    /**
     * Same flow as setAsAlarm, with the ringtone action code.
     */
    private void setAsRingtone() {
        if (MediaFiles.canWriteSettings(this)) {
            MediaFiles.setAsDefaultRingtone(song, this, MediaFiles.ACTION_SET_RINGTONE);
        } else {
            requestWriteSettings(MediaFiles.ACTION_SET_RINGTONE);
        }
    }

    /**
     * Opens the system screen where this package can be granted write-settings access. The action
     * code is passed as the request code, so onActivityResult knows which sound to set. The dialog
     * cannot be dismissed by tapping outside; only OK or cancel closes it.
     */
    private void requestWriteSettings(final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.write_setting_text));
        builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI points the settings screen at this app's own entry.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, requestCode);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result code whenever write-settings permission is present.
        if (MediaFiles.canWriteSettings(this)) {
            // The request code is reused as the MediaFiles action, so this only works for codes
            // sent by requestWriteSettings.
            MediaFiles.setAsDefaultRingtone(song, this, requestCode);
        }
    }

    /**
     * Shares the single file path held in the item's description.
     */
    private void shareSong() {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(song.getDescription());
        MediaFiles.shareFiles(this, MediaFiles.ACTION_SHARE_AUDIO, paths);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackPlay:
                finish();
                break;
            case R.id.btnHomePlay:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.btnSharePlay:
                shareSong();
                break;
            case R.id.btnPre:
                // Both skip buttons act only while the player is playing. When paused or finished
                // they do nothing.
                if (mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Jumps back 5 s, or to the start; time left grows by as much, and the seek
                    // bar is moved back by 5000.
                    mediaPlayer.seekTo(currentPosition - 5000);
                    timer.cancel();
                    seekBar.setProgress(seekBar.getProgress() - 5000);
                    // At 3,000 ms played with 10,000 ms left, the new timer runs 13,000 ms, since
                    // only 3,000 could be rewound.
                    position = position + Math.min(5000, currentPosition);
                    timer = new CountDownTimer(position, 250) {
                        @Override
                        public void onTick(long millis) {
                            position = millis;
                            seekBar.setProgress(seekBar.getProgress() + 250);
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    timer.start();
                }
                break;
            case R.id.btnNext:
                // Seeks 5 s forward, advances the bar by 5000 and shortens the time left by 5000.
                // With 8,000 ms left the new timer runs 3,000 ms.
                if (mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.seekTo(currentPosition + 5000);
                    timer.cancel();
                    seekBar.setProgress(seekBar.getProgress() + 5000);
                    position = position - 5000;
                    timer = new CountDownTimer(position, 250) {
                        @Override
                        public void onTick(long millis) {
                            position = millis;
                            seekBar.setProgress(seekBar.getProgress() + 250);
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    timer.start();
                }
                break;
            case R.id.btnPlay:
                // Branches on the current state; any other value, such as the initial 1, leaves
                // the button without effect.
                switch (playState) {
                    case STATE_FINISHED:
                        // After completion, start() on the MediaPlayer plays again from the
                        // beginning. The bar is reset to 0 and a timer for the full length is
                        // started.
                        mediaPlayer.start();
                        playState = STATE_PLAYING;
                        playButton.setImageResource(R.drawable.ic_pause);
                        seekBar.setProgress(0);
                        timer = new CountDownTimer(seekBar.getMax(), 250) {
                            @Override
                            public void onTick(long millis) {
                                position = millis;
                                seekBar.setProgress(seekBar.getProgress() + 250);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        timer.start();
                        break;
                    case STATE_PLAYING:
                        playState = STATE_PAUSED;
                        timer.cancel();
                        playButton.setImageResource(R.drawable.bt_play);
                        // Saves the position, then stops and re-prepares. A stopped MediaPlayer
                        // needs prepare() before start() can be called again on resume.
                        pausedPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.stop();
                        try {
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case STATE_PAUSED:
                        // Resume starts the re-prepared player and jumps back to the saved
                        // position. The new timer runs for the time left by the cancelled one.
                        mediaPlayer.start();
                        mediaPlayer.seekTo(pausedPosition);
                        playState = STATE_PLAYING;
                        playButton.setImageResource(R.drawable.ic_pause);
                        timer = new CountDownTimer(position, 250) {
                            @Override
                            public void onTick(long millis) {
                                position = millis;
                                seekBar.setProgress(seekBar.getProgress() + 250);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        timer.start();
                        break;

                }
                break;
        }
    }

}
