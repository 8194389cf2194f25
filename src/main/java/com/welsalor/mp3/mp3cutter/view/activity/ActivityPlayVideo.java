/*
 * Plays a single video full screen and offers delete, share, trim, rate and home actions. The
 * video arrives as a sticky EventBus SongEntry, delivered on the main thread after onStart
 * registers. That event sets the path, appends it to the playlist and calls prepareVideo.
 * prepareVideo reads the video's size and duration, fits the SurfaceView into its container, and
 * builds the controller. Once the surface exists it prepares the shared MediaPlayer
 * asynchronously, and playback starts in onPrepared. A background thread counts secondsLeft down
 * while controlsVisible is set, and touches reset the count. onResume rebuilds the player after
 * the surface callback has released it.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.DeleteCallback;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.model.event.SongEntry;
import com.welsalor.mp3.mp3cutter.model.event.SongHolder;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;
import com.welsalor.mp3.mp3cutter.view.library_video.ResizeSurfaceView;
import com.welsalor.mp3.mp3cutter.view.library_video.VideoControllerView;
import com.welsalor.mp3.mp3cutter.view.library_video.VideoControllerView.VideoControllerBuilder;
import com.welsalor.mp3.mp3cutter.view.library_video.VideoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPlayVideo extends MyBaseActivityWithAds implements View.OnClickListener, View.OnTouchListener {
    String TAG = "ActivityPlayVideo";
    /**
     * Stays empty until onVideoEvent runs, and the delete and share actions do nothing while it is
     * empty.
     */
    String videoPath = "";
    boolean controlsVisible = false;
    /**
     * Set in onStop to end the hide-timer loop, and cleared again in onResume.
     */
    boolean finished = false;

    ImageView btnBack, backgrond, btnShare,btnHome;
    LinearLayout btnCut, btnDelete,btnRate;
    FrameLayout surfaceContainer;
    ResizeSurfaceView videoView;
    VideoControllerView controller;
    /**
     * A single shared slot used by the surface callback, the controller listener and onResume,
     * where null means the player has been released.
     */
    MediaPlayer[] mediaPlayers = {new MediaPlayer()};
    /**
     * Told which index was removed after a successful delete; both this and selectedIndex come
     * from the SongEntry.
     */
    VideoItem removedListener;
    /**
     * -1 means no index was supplied, and then no removal is reported after a delete.
     */
    int selectedIndex = -1;
    /**
     * Paths handed to MediaFiles for delete and share. onVideoEvent appends one path per delivered
     * event.
     */
    ArrayList<String> playlist;
    /**
     * Static, so the countdown value is shared by every instance of this activity. It is reset to
     * 5 on resume, on touch and when it reaches zero.
     */
    private static int secondsLeft = 5;
    AudioItem currentVideo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // full màn hình
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature and the fullscreen flags are applied before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_video);

        playlist = new ArrayList<>();
        initViews();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBackVideoView);
        btnCut = findViewById(R.id.btnCutVideoVideoView);
        btnRate = findViewById(R.id.btnRateApp);
        btnShare = findViewById(R.id.btnShareVideo);
        btnDelete = findViewById(R.id.btnDeleteViewVideo);
        backgrond = findViewById(R.id.frameBackgroundVideoView);
        surfaceContainer = findViewById(R.id.videoSurfaceContainerVideoView);
        videoView = findViewById(R.id.mVideoView);
        btnHome = findViewById(R.id.btnHomeViewVideo);

        btnBack.setOnClickListener(this);
        btnRate.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        backgrond.setOnTouchListener(this);
        btnCut.setOnClickListener(this);
        videoView.setOnTouchListener(this);
        btnHome.setOnClickListener(this);

        // Starts in the visible state so the first countdown runs as soon as onResume starts the
        // timer.
        controlsVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null player means surfaceDestroyed or exit released it, so a fresh player is created
        // and prepareVideo attaches it to the surface again.
        if (mediaPlayers[0] == null) {
            mediaPlayers[0] = new MediaPlayer();

            prepareVideo();
        }

        finished = false;
        secondsLeft = 5;
        // Starts a new countdown thread on every resume.
        startHideTimer();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Registering here makes EventBus deliver the pending sticky SongEntry to onVideoEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finished = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackVideoView:
                // back
                ActivityPlayVideo.this.onBackPressed();
                break;
            case R.id.btnDeleteViewVideo:
                // Deletion runs only after a video path has arrived. On success, the removal is
                // reported with the stored index before the activity closes.
                if (!videoPath.equals("")) {
                    ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            DeleteCallback deleteCallback = new DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success, int totalFile, ArrayList<String> listFined) {
                                    if (success) {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.xoa_file_thanh_cong), Toast.LENGTH_SHORT).show();
                                        if (selectedIndex != -1 && removedListener != null) {
                                            removedListener.onVideoRemoved(selectedIndex);
                                        }

                                        onBackPressed();
                                    } else {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.xoa_file_that_bai), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // Installs a VM policy built with no detections before the files are
                            // handed on, which also replaces any file-URI exposure check.
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            MediaFiles.deleteFiles(ActivityPlayVideo.this, deleteCallback, playlist);
                        }

                        @Override
                        public void onCancel() {

                        }
                    };

                    ConfirmDialog.show(ActivityPlayVideo.this, getString(R.string.confirm_xoa_file, currentVideo.getTitle()),
                            getString(R.string.btn_co), getString(R.string.btn_khong), listener, false);

                }
                break;
            case R.id.btnShareVideo:
                if (!videoPath.equals("")) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    MediaFiles.shareFiles(ActivityPlayVideo.this, MediaFiles.ACTION_SHARE_VIDEO, playlist);
                }
                break;
            case R.id.btnRateApp:
                // rate
                String link = getString(R.string.duong_dan_store, getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
                break;
            case R.id.btnCutVideoVideoView:
                // As in the list adapter, the trim screen starts only after the interstitial
                // finishes, with currentVideo posted as a sticky SongHolder.
                AdsManager.showInterstitial(new AdCompletionListener() {
                    @Override
                    public void onAdFinished(Object data, int choice) {
                        EventBus.getDefault().postSticky(new SongHolder(currentVideo));
                        Intent intent = new Intent(ActivityPlayVideo.this, VideoTrimActivity.class);
                        ActivityPlayVideo.this.startActivity(intent);
                    }
                });
                break;
            case R.id.btnHomeViewVideo:
                Intent intentHome = new Intent(this, MainActivity.class);
                startActivity(intentHome);
                break;
        }
    }

    // đếm giờ để ẩn controller
    private void startHideTimer() {
        // While controlsVisible is set, each pass sleeps one second and decrements secondsLeft.
        // After a touch sets the count to 5, five ticks reach zero, and the main thread then
        // clears the flag and restores 5. onTouch sets the flag again to restart the count. The
        // loop exits once finished is true.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                while (!finished) {
                    if (controlsVisible) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        secondsLeft--;
                        if (secondsLeft == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    controlsVisible = false;
                                    secondsLeft = 5;
                                }
                            });

                        }
                    }
                }
            }
        };

        thread.start();
    }

    //play video
    private void prepareVideo() {

        // One-element arrays give the anonymous callbacks values they can read and write: the
        // completion flag and the video size, which is replaced by the fitted size.
        final boolean[] completed = {false};

        final int[] videoWidth = new int[1];
        final int[] videoHeight = new int[1];

        // lấy thông tin video (tgian, rộng, cao)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String durationStr = "";

            try {
                retriever.setDataSource(videoPath);
                videoWidth[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            long duration = 0;
            // A missing or empty duration leaves the duration at 0, shown as 00:00.
            if (null != durationStr && !durationStr.equals("")) {
                duration = Long.parseLong(durationStr);
            }
            try { retriever.release(); } catch (Exception e) { }
            // xác định thời lượng của video
            int lenghtOfVideoSecond = (int) (duration / 1000);
            String time = String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(lenghtOfVideoSecond),
                    TimeUnit.SECONDS.toSeconds(lenghtOfVideoSecond) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(lenghtOfVideoSecond)));
            try { retriever.release(); } catch (Exception e) { }


            final int[] surfaceContainerWidth = {0};
            final int[] surfaceContainerHeight = {0};
            // sẽ resize theo surfaceContainer
            surfaceContainer.post(new Runnable() {
                @Override
                public void run() {
                    surfaceContainerWidth[0] = surfaceContainer.getWidth();
                    surfaceContainerHeight[0] = surfaceContainer.getHeight();

                    // The ratio is height over width. Portrait videos are first fitted to the
                    // container height, and the rest to its width. If the first fit overflows the
                    // other side, that side is clamped instead. For example, 1920x1080 in a
                    // 1080x600 container first gives 1080x607, then clamps to 1066x600. A
                    // 1080x1920 video in a 1080x1700 container gives 956x1700.
                    float videoProportion = (float) videoHeight[0] / (float) videoWidth[0];

                    // fill theo height đã có của surfaceContainer
                    if (videoHeight[0] > videoWidth[0]) {
                        videoHeight[0] = surfaceContainerHeight[0];
                        videoWidth[0] = (int) ((float) videoHeight[0] / videoProportion); // tính lại width

                        // nếu tính lại width mà nó > width của surfaceContainer thì fill theo width và tính lại height
                        if (videoWidth[0] > surfaceContainerWidth[0]) {
                            videoWidth[0] = surfaceContainerWidth[0];
                            videoHeight[0] = (int) ((float) videoWidth[0] * videoProportion);
                        }
                    } else {
                        videoWidth[0] = surfaceContainerWidth[0];
                        videoHeight[0] = (int) ((float) videoWidth[0] * videoProportion); // tính lại height

                        // nếu tính lại height mà nó > height của surfaceContainer thì fill theo height và tính lại width
                        if (videoHeight[0] > surfaceContainerHeight[0]) {
                            videoHeight[0] = surfaceContainerHeight[0];
                            videoWidth[0] = (int) ((float) videoHeight[0] / videoProportion);
                        }
                    }
                    Log.d(TAG, "surfaceChanged:xczxczxczx " + videoWidth[0] + "_" + videoHeight[0] + "_" + surfaceContainerWidth[0]
                            + "+" + surfaceContainerHeight[0]);


                    videoView.resizeToVideo(surfaceContainerWidth[0], surfaceContainerHeight[0], videoWidth[0], videoHeight[0]);
                }
            });

            // surfaceCreated runs later on the main thread, after setDataSource below has already
            // been called, so prepareAsync runs on a player that already has its source.
            videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        mediaPlayers[0].setDisplay(holder);
                        mediaPlayers[0].prepareAsync();
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "surfaceCreated: " + e.getMessage());
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged: " + width + "_" + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Releasing and nulling the player here is what makes onResume create and
                    // prepare a new player, whose prepareVideo adds a callback of its own.
                    holder.removeCallback(this);
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].reset();
                        mediaPlayers[0].release();
                        mediaPlayers[0] = null;
                    }
                }
            });

            // Every control method checks the shared slot for null, so calls made after release
            // return defaults instead of using the player.
            controller = new VideoControllerBuilder(ActivityPlayVideo.this, new VideoControllerView.VideoControlListener() {
                @Override
                public void start() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].start();
                        controller.show();
                        completed[0] = false;
                    }
                }

                @Override
                public void pause() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].pause();
                    }
                }

                @Override
                public int getDuration() {
                    return mediaPlayers[0] != null ? mediaPlayers[0].getDuration() : 0;
                }

                @Override
                public int getCurrentPosition() {
                    return mediaPlayers[0] != null ? mediaPlayers[0].getCurrentPosition() : 0;
                }

                @Override
                public void seekTo(int pos) {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].seekTo(pos);
                    }
                }

                @Override
                public int getBufferPercentage() {
                    // Always reports 0 buffered.
                    return 0;
                }

                @Override
                public boolean isPlaying() {
                    return mediaPlayers[0] != null && mediaPlayers[0].isPlaying();
                }

                @Override
                public boolean isCompleted() {
                    // Set by the completion listener, and cleared whenever playback starts.
                    return completed[0];
                }

                @Override
                public void toggleFullscreen() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].reset();
                        mediaPlayers[0].release();
                        mediaPlayers[0] = null;
                    }
                }
            }).setSurfaceView(videoView).setShowTitle(true).setPauseIcon(R.drawable.ic_pause).setPlayIcon(R.drawable.bt_play).build(surfaceContainer);

            // The controller shows the mm:ss length computed from the retriever's metadata.
            controller.setTimeLengthVideo(time);

            try {
                mediaPlayers[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayers[0].setDataSource(videoPath);
                mediaPlayers[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The view is made visible and playback begins only once the asynchronous
                        // prepare finishes.
                        ActivityPlayVideo.this.videoView.setVisibility(View.VISIBLE);
                        mediaPlayers[0].start();
                        controller.show();
                        completed[0] = false;
                    }
                });
                mediaPlayers[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        completed[0] = true;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.play_video_eror), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch shows the controller and restarts the five-second countdown. Returning false
        // leaves the event unconsumed.
        controller.show();
        secondsLeft = 5;
        controlsVisible = true;
        return false;
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVideoEvent(SongEntry songEntry) {

        // A null event shows an error toast and leaves the screen.
        if (null != songEntry) {
            removedListener = songEntry.getVideo();
            selectedIndex = songEntry.getPosition();

            videoPath = songEntry.getSong().getPath();
            currentVideo = songEntry.getSong();

            playlist.add(videoPath);
            prepareVideo();

            // Removing the sticky event stops it from being delivered again at the next onStart.
            EventBus.getDefault().removeStickyEvent(songEntry);
        } else {
            Toast.makeText(this, getString(R.string.play_video_eror), Toast.LENGTH_LONG).show();
            ActivityPlayVideo.this.onBackPressed();
        }
    }
}
