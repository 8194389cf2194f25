/*
 * Trims one video with HgLVideoTrimmer and then opens the result in ActivityPlayVideo. onCreate
 * sets the layout with the banner turned off, and onStart registers with EventBus. The sticky
 * SongHolder is then delivered on the main thread, where it configures the trimmer, creates the
 * progress dialog and removes the sticky event. The trimmer's callbacks show, update and close the
 * dialog. On success the new file is scanned, wrapped in an AudioItem, posted as a sticky
 * SongEntry, and the player is started after an interstitial.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.model.event.SongEntry;
import com.welsalor.mp3.mp3cutter.model.event.SongHolder;
import com.welsalor.mp3.mp3cutter.model.videoTrimmer.HgLVideoTrimmer;
import com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces.HgLVideoListener;
import com.welsalor.mp3.mp3cutter.model.videoTrimmer.interfaces.TrimVideoListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;

import java.io.File;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoTrimActivity extends MyBaseActivityWithAds implements TrimVideoListener, HgLVideoListener{
	
	private HgLVideoTrimmer videoTrimmer;
	private AudioItem video;
	
	private TrimProgressDialog progressDialog;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registering delivers the pending sticky SongHolder; this happens after onCreate has set
		// the layout, so findViewById finds the trimmer.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	@Subscribe(sticky = true,
			threadMode = ThreadMode.MAIN)
	public void onVideoSelected(SongHolder holder){
		if (holder != null) {
			video = holder.getSong();
			// The trim callbacks use progressDialog, so they depend on this event having arrived
			// first.
			progressDialog = new TrimProgressDialog(this);
			videoTrimmer = findViewById(R.id.timeLine);
			if (videoTrimmer != null) {
				// The long from getStartTime is narrowed to int before it is passed on.
				videoTrimmer.setMaxDuration((int) video.getStartTime());
				videoTrimmer.setOnTrimVideoListener(this);
				videoTrimmer.setOnHgLVideoListener(this);
				videoTrimmer.setDestinationPath(MediaFiles.getFolder(VideoTrimActivity.this, MediaFiles.FOLDER_VIDEO));
				videoTrimmer.setVideoURI(Uri.parse(video.getPath()));
				videoTrimmer.setVideoInformationVisibility(true);
			}
			// Removed even when the trimmer view is missing, so a later onStart does not apply it
			// again.
			EventBus.getDefault().removeStickyEvent(holder);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before setContentView, because the base class reads it there to decide
		// whether to load a banner.
		adsEnabled = false;
		setContentView(R.layout.activity_video_trim);
	}
	
	@Override
	public void onVideoReady() {
	}
	
	@Override
	public void onTrimStart() {
		// Any exception from show is ignored, so trimming goes on without a visible dialog.
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onTrimFinished(File mediaFile) {
		progressDialog.cancel();
		if(mediaFile != null){
			MediaFiles.scanMediaFile(this, mediaFile.getAbsolutePath());
			// runOnUiThread runs the toast right away on the UI thread and posts it otherwise, so
			// this works from any callback thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoTrimActivity.this, getString(R.string.done), Toast.LENGTH_LONG).show();
				}
			});
			long duration = 0;
			try{
				// If create returns null, getDuration throws a NullPointerException; that is a
				// RuntimeException, so it is caught and the duration stays 0.
				MediaPlayer player = MediaPlayer.create(this, Uri.fromFile(mediaFile));
				duration = player.getDuration();
				player.release();
			}catch(RuntimeException rte){
				Log.e("VideoSelect", "getAllMedia: " + rte.getMessage());
			}
			AudioItem item = new AudioItem(mediaFile.getName(), mediaFile.getAbsolutePath(), null, duration, mediaFile.length(), mediaFile.lastModified());
			EventBus.getDefault().postSticky(new SongEntry(item, null, -1));
			final Intent intent = new Intent(VideoTrimActivity.this, ActivityPlayVideo.class);
			AdsManager.showInterstitial(new AdCompletionListener() {
				@Override
				public void onAdFinished(Object result,int code) {
					startActivity(intent);
				}
			});
			// finish runs right after the interstitial request, so on the ad path the player is
			// started from the callback after this screen is already finishing.
			finish();
		}else {
			// A null file ends with an error toast; the dialog is already closed and the screen
			// stays open.
			Toast.makeText(VideoTrimActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onTrimCancelled() {
		progressDialog.cancel();
		videoTrimmer.destroy();
		finish();
	}
	
	@Override
	public void onTrimError(final String message) {
		progressDialog.cancel();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoTrimActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onTrimProgress(int done,int total) {
		// Integer percentage: for example, done 37 of total 120 gives 3700 / 120 = 30. total must
		// be non-zero.
		int current = done * 100 / total;
		progressDialog.updateProgress(current);
	}
	
	@Override
	public void onPointerCaptureChanged(boolean b) {
	
	}
	
	/**
	 * A non-static inner class, so getString and the layout ids resolve through the enclosing
	 * activity.
	 */
	public class TrimProgressDialog extends Dialog {
		
		TextView percentText, messageText;
		
		public TrimProgressDialog(Context context){
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_process);
			// The width is changed on the window attributes after setContentView so that the
			// dialog spans the screen.
			getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			percentText = findViewById(R.id.tvPhanTram);
			messageText = findViewById(R.id.tvMessage);
			percentText.setText("0%");
			messageText.setText(getString(R.string.trimming_progress, "0%"));
			// Not cancelable by the user; it closes only through the cancel calls in the trim
			// callbacks.
			setCancelable(false);
		}
		
		public void updateProgress(final int percent){
			// Posted to the main looper, so progress may be reported from a non-UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					String text =  percent + "%";
					percentText.setText(text);
					messageText.setText(getString(R.string.trimming_progress, text));
				}
			});
		}
	}
}
