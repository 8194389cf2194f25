/*
 * Playback controls that attach to an anchor ViewGroup and drive a player through
 * VideoControlListener. VideoControllerBuilder gathers the context, listener, icons and surface;
 * build passes them to the constructor, which inflates the layout, adds this view to the anchor
 * and makes a touch on the surface show the controls. A handler bound to this view repeats
 * MSG_SHOW_PROGRESS about once a second while the controls are visible, the player is playing and
 * the user is not dragging. showControls shows the pause button and starts a thread that hides it
 * five seconds later unless a newer show came after it.
 */
package com.welsalor.mp3.mp3cutter.view.library_video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import mp3cutter.mergeaudio.R;

/**
 * A view containing controls for a MediaPlayer: a play/pause button,
 * a progress slider and the current time and video length.
 */
public class VideoControllerView extends FrameLayout {
    private static final String TAG = "VideoControllerView";
    private static final int MSG_HIDE = 1;
    private static final int MSG_SHOW_PROGRESS = 2;

    /**
     * rewind moves the position back by this many milliseconds.
     */
    private static final long SEEK_STEP_MS = 500;

    private VideoControlListener control;
    private Context context;
    private ViewGroup anchor;
    private View controllerView;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView currentTimeText;
    /**
     * Set true by showControls and false just before it in show and on a surface touch; the
     * progress repeat stops once it is false.
     */
    private boolean controlsVisible;
    /**
     * True while the user holds the seek bar; updateProgress then leaves the controls alone and
     * returns 0, and the progress repeat stops.
     */
    private boolean dragging;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    @DrawableRes
    private int pauseIcon;
    @DrawableRes
    private int playIcon;
    private SurfaceView surfaceView;

    /**
     * Handler() binds to the looper of the thread that constructs this view, so messages are
     * handled there.
     */
    private Handler handler = new ControllerMessageHandler(this);

    /**
     * Static with a weak reference, so queued messages do not keep the view alive; once the view
     * is gone or has no listener, messages are dropped.
     */
    private static class ControllerMessageHandler extends Handler {
        private final WeakReference<VideoControllerView> controllerRef;

        ControllerMessageHandler(VideoControllerView view) {
            controllerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView view = controllerRef.get();
            if (view == null || view.control == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case MSG_HIDE:
                    view.onFadeOut();
                    break;
                case MSG_SHOW_PROGRESS:
                    pos = view.updateProgress();
                    // When any condition fails the chain ends, until showControls or
                    // onStopTrackingTouch sends a new message.
                    if (!view.dragging && view.controlsVisible && view.control.isPlaying()) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // The delay aims the next update at the next whole second: at position
                        // 3250 the wait is 1000 - 250 = 750 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    public VideoControllerView(VideoControllerBuilder builder) {
        super(builder.context);
        this.context = builder.context;
        this.control = builder.control;
        this.pauseIcon = builder.pauseIcon;
        this.playIcon = builder.playIcon;
        this.surfaceView = builder.surfaceView;
        // anchor is set before the layout is inflated, so initControls can add this view to it.
        setAnchorView(builder.anchor);
        // The builder's surface view is used here, so build needs setSurfaceView first. Returning
        // false leaves the touch to any other handlers.
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controlsVisible = false;
                show();
                return false;
            }
        });
    }
    /**
     * The next progress update overwrites this text with the formatted duration from the listener.
     */
    public void setTimeLengthVideo(String timeLength)
    {
        durationText.setText(timeLength);
    }

    private View createControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its layout params come from the addView call in
        // setAnchorView.
        controllerView = inflater.inflate(R.layout.media_controller, null);
        initControls();
        return controllerView;
    }

    private void initControls() {
        pauseButton = controllerView.findViewById(R.id.bottom_pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(playPauseListener);
        }

        seekBar = controllerView.findViewById(R.id.bottom_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekListener);
            // Progress is in thousandths of the duration, which updateProgress and the seek
            // listener both rely on.
            seekBar.setMax(1000);
        }

        durationText = controllerView.findViewById(R.id.bottom_time);
        currentTimeText = controllerView.findViewById(R.id.bottom_time_current);
        formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder; formatTime clears it before each use, so one
        // pair serves every call.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // initControls adds this view to the anchor, and setAnchorView then adds the inflated
        // layout to this view.
        if (anchor != null) {
            anchor.addView(this, frameParams);
        }
    }

    /**
     * Counts showControls calls; each hide thread keeps its own number and hides the button only
     * if it still matches.
     */
    private int showCount = 0;

    private void showControls() {
        pauseButton.setVisibility(View.VISIBLE);
        controlsVisible = true;
        // The count lives in an array so the thread can change it. Each call starts a new thread,
        // and only the latest call's thread hides the button.
        final int[] timetoHide = {5};
        final int thisShow = ++showCount;
        // Hides the pause button after five seconds
        Thread hideThread = new Thread(){
            @Override
            public void run() {
                super.run();
                while(timetoHide[0] > 0) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timetoHide[0] = timetoHide[0] - 1;
                }
                if(timetoHide[0] <= 0)
                {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (thisShow == showCount) pauseButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        hideThread.start();
        // One refresh happens right away, then the message sent below starts the repeating
        // updates.
        updateProgress();
        if (pauseButton != null) pauseButton.requestFocus();
        updatePauseButton();
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    public void show() {
        // Clearing the flag first makes every show go through showControls, which sets it true
        // again.
        controlsVisible = false;
        showControls();
    }

    public boolean isShowing() {
        return controlsVisible;
    }

    private void onFadeOut() {
        if (anchor == null) {
            return;
        }
    }

    /**
     * For example, 3725000 ms gives 3725 s and "1:02:05", while 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d",
                hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d",
                minutes, seconds).toString();
    }

    /**
     * Returns the position in milliseconds, which the handler uses to time its next update.
     */
    private int updateProgress() {
        if (control == null || dragging) return 0;

        int position = control.getCurrentPosition();
        int duration = control.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                // The long multiply keeps 1000 * position from overflowing int; at 45000 of 180000
                // ms the bar is set to 250.
                long percent = 1000L * position / duration;
                seekBar.setProgress((int) percent);
            }
            int percent = control.getBufferPercentage();
            // The listener's buffer percentage (0 to 100) is scaled by 10 to match the bar's
            // maximum of 1000.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }
        if (currentTimeText != null) {
            Log.e(TAG, "position:"+position+" -> duration:"+duration);
            currentTimeText.setText(formatTime(position));
            // On completion the play icon is shown and the current time is set to the full
            // duration.
            if(control.isCompleted())
            {
                pauseButton.setBackgroundResource(playIcon);
                pauseButton.setVisibility(View.VISIBLE);
                currentTimeText.setText(formatTime(duration));
            }
        }
        return position;
    }

    private void updatePauseButton() {
        if (controllerView == null || pauseButton == null || control == null) return;

        if (control.isPlaying()) {
            pauseButton.setBackgroundResource(pauseIcon);
        } else {
            pauseButton.setBackgroundResource(playIcon);
        }
    }

    private void togglePlayPause() {
        if (control == null) return;

        if (control.isPlaying()) {
            control.pause();
        } else {
            control.start();
        }
        updatePauseButton();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) pauseButton.setEnabled(enabled);
        if (seekBar != null) seekBar.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Removing queued progress messages stops updates from moving the thumb under the
            // user's finger.
            showControls();
            dragging = true;
            handler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (control == null || !fromUser) return;
            long duration = control.getDuration();
            // The player seeks on every change during the drag; with a duration of 200000 ms and
            // progress 375 it seeks to 75000 ms.
            long newPosition = duration * progress / 1000L;
            control.seekTo((int) newPosition);
            if (currentTimeText != null) currentTimeText.setText(formatTime((int) newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // dragging is cleared first so that updateProgress reads the player again instead of
            // returning at once.
            dragging = false;
            updateProgress();
            updatePauseButton();
            showControls();
            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    };

    /**
     * Replacing the listener refreshes the icon at once to match the new player's state.
     */
    public void setMediaPlayerControlListener(VideoControlListener ctrl) {
        this.control = ctrl;
        updatePauseButton();
    }

    private OnClickListener videoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            control.toggleFullscreen();
        }
    };

    private OnClickListener playPauseListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            togglePlayPause();
            showControls();
        }
    };

    /**
     * Defaults to the bundled pause and play icons; setTitle and setShowTitle only return the
     * builder.
     */
    public static class VideoControllerBuilder {
        private Context context;
        private VideoControlListener control;
        private ViewGroup anchor;
        private @DrawableRes
        int pauseIcon = R.drawable.ic_pause;
        private @DrawableRes
        int playIcon = R.drawable.bt_play;
        private SurfaceView surfaceView;

        public VideoControllerBuilder(@Nullable Context context,
                                      @Nullable VideoControlListener control) {
            this.context = context;
            this.control = control;
        }

        public VideoControllerBuilder setTitle(String title) {
            return this;
        }
        public VideoControllerBuilder setSurfaceView(@Nullable SurfaceView surfaceView){
            this.surfaceView = surfaceView;
            return this;
        }
        public VideoControllerBuilder setPauseIcon(@DrawableRes int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public VideoControllerBuilder setPlayIcon(@DrawableRes int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        public VideoControllerBuilder setShowTitle(boolean show) {
            return this;
        }

        /**
         * The anchor is stored before construction because the constructor attaches the new view
         * to it.
         */
        public VideoControllerView build(@Nullable ViewGroup anchor) {
            this.anchor = anchor;
            return new VideoControllerView(this);
        }
    }

    /**
     * Times are read as milliseconds by formatTime, and the buffer value is treated as a 0 to 100
     * percentage.
     */
    public interface VideoControlListener {
        void start();

        void seekTo(int duration);

        void pause();

        int getDuration();

        int getCurrentPosition();

        boolean isPlaying();

        boolean isCompleted();

        int getBufferPercentage();

        void toggleFullscreen();
    }

    private void setAnchorView(ViewGroup view) {
        anchor = view;

        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        // Clears earlier children so that repeated calls do not stack controller layouts.
        removeAllViews(); // remove the existing views
        View v = createControllerView();
        addView(v, frameParams);
    }

    private void rewind() {
        if (control == null) return;

        // For example, position 1200 becomes 700; values below 500 give a negative position, which
        // is passed to seekTo as is.
        int pos = (int) (control.getCurrentPosition() - SEEK_STEP_MS);
        control.seekTo(pos);
        updateProgress();
        showControls();
    }
}
