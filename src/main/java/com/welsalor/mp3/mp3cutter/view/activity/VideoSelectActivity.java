/*
 * Lists the device's .mp4 videos in a RecyclerView and passes the one the user taps to
 * VideoTrimActivity as a sticky EventBus event, once an interstitial has finished. A background
 * thread started in initViews queries MediaStore, probes each file's length with MediaPlayer and
 * appends items to loaded. Each item is then posted to the main looper, added to videos and shown
 * by the adapter. Thumbnails are made on that same thread for the items in loaded, once when the
 * count reaches 20 or 50 and again after the scan ends; list refreshes are posted back to the main
 * looper.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.model.event.SongHolder;
import com.welsalor.mp3.mp3cutter.view.adapter.VideoHistoryAdapter;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;

import java.io.File;
import java.util.ArrayList;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;

public class VideoSelectActivity extends MyBaseActivityWithAds implements VideoHistoryAdapter.OnVideoActionListener{
    ImageView backButton;
    TextView emptyView;
    
    private ArrayList<AudioItem> videos;
    /** What the loading thread has found; videos, which the list shows, changes on the main thread only. */
    private ArrayList<AudioItem> loaded = new ArrayList<>();
    
    private RecyclerView recyclerView;
    private VideoHistoryAdapter adapter;
	
	/**
	 * Set for the length of a generateThumbnails pass and checked before another pass starts.
	 */
	boolean thumbnailsRunning = false;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_video_select);
        initViews();
    }
    
    /**
     * The loader thread starts before the views are looked up. Runnables it posts to the main
     * looper run only after onCreate returns, so recyclerView and adapter are assigned by the time
     * they run.
     */
    private void initViews(){
        videos = new ArrayList<>();
        // Querying, probing durations and making thumbnails are slow, so they run off the main
        // thread; each video found is added to the adapter's list on the main thread.
        new Thread(){
        	@Override
			public void run(){
        		super.run();
        		loadVideos();
        		if(!thumbnailsRunning){
        			generateThumbnails();
				}
			}
		}.start();
        recyclerView = findViewById(R.id.rcvvideo);
        emptyView = findViewById(R.id.tvVideoSelectEmpty);
        emptyView.setVisibility(View.GONE);
        backButton = findViewById(R.id.btnBackSelectVideo);
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);
        // The adapter holds the same videos list that the posted runnables append to, so
        // notifyDataSetChanged alone shows the new items.
        adapter = new VideoHistoryAdapter(videos, this, true);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        updateEmptyView();
    }
    
    private void updateEmptyView(){
        // Null and empty are handled the same way, so the empty text shows until the first posted
        // item arrives.
        if(videos == null || videos.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Load videos into list
     */
    public void loadVideos() {
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // With a null cursor nothing is loaded, and the empty view stays visible.
        if (cursor == null)
            return;
        try {
            // The result of moveToFirst is not checked; with zero rows, getString throws and the
            // catch below ends the scan.
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                // The match is case-sensitive on exactly these two spellings, so for example
                // "clip.Mp4" is skipped.
                if(name.endsWith(".mp4") || name.endsWith(".MP4")){
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    File file = new File(path);
    
				
					long size = file.length();
    

					// Files of 100000 bytes or less are skipped; a missing file reports length 0
					// and is skipped as well.
					if(size > 100000){
						long date = file.lastModified();
						long duration = 0;
						try{
							// MediaPlayer.create returns null when the file cannot be opened; in
							// that case, or on a RuntimeException, the duration stays 0.
							MediaPlayer player = MediaPlayer.create(this, Uri.fromFile(file));
							if(player != null) {
								duration = player.getDuration();
								player.release();
							}
						}catch(RuntimeException rte){
							Log.e("VideoSelect", "getAllMedia: " + rte.getMessage());
						}
						final AudioItem item = new AudioItem(name, path, null, duration, size, date);
						// loaded is only touched on the loader thread, which also runs
						// generateThumbnails, while videos is only changed in the posted runnable.
						loaded.add(item);
						
						
						// One runnable is posted per item, and each refreshes the whole list; if
						// adapter is somehow null, a new one is built over videos.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								videos.add(item);
								updateEmptyView();
								if(adapter != null){
									adapter.notifyDataSetChanged();
								}else {
									adapter = new VideoHistoryAdapter(videos, VideoSelectActivity.this, true);
									adapter.setListener(VideoSelectActivity.this);
									recyclerView.setAdapter(adapter);
								}
							}
						});
					}
					// This check runs for every .mp4 row, including rows skipped for size, so it
					// can fire again while the count stays at 20 or 50. Items that already have a
					// thumbnail are skipped in each pass.
					if((loaded.size() == 20 || loaded.size() == 50) && !thumbnailsRunning) {
						generateThumbnails();
					}
                }
            } while (cursor.moveToNext());
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }
	
	/**
	 * Walks loaded in order and sets a MINI_KIND thumbnail on each item that lacks one.
	 */
	private void generateThumbnails(){
    	thumbnailsRunning = true;
    	// A one-element array so the posted Runnable can read the count. It reads the value when
    	// it runs, not when it was posted; if the loop has reached 8 by then, every pending
    	// runnable sees 8 and refreshes.
    	final int[] counter = new int[]{0};
		for(AudioItem item : loaded){
			// The counter counts every item, including those skipped for already having a
			// thumbnail.
			counter[0]++;
			if(item.getThumbnail() != null)
				continue;
			Bitmap thb = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
			try {
                item.setThumbnail(thb);
            }catch (IndexOutOfBoundsException iobe){}
            if(adapter != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (counter[0] % 4 == 0)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
		}
		thumbnailsRunning = false;
	}
    
    @Override
    public void onItemClick(View item, int position) {
        // Posted as sticky so that VideoTrimActivity receives it when it registers in onStart,
        // even though it does not exist yet.
        EventBus.getDefault().postSticky(new SongHolder(videos.get(position)));
        final Intent intent = new Intent(VideoSelectActivity.this, VideoTrimActivity.class);
        // The trim screen opens from the callback, either at once when no ad is shown or after the
        // ad closes.
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object result,int state) {
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onItemDeleted(AudioItem deletedVideo) {
        updateEmptyView();
    }
}
