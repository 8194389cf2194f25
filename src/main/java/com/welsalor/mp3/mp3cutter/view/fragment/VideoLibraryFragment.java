/*
 * Lists the video files in the app's video folder in a RecyclerView, newest first, and opens a
 * player screen when one is tapped. setupList binds an empty adapter to videos and starts one
 * worker thread that runs scanVideos, generateThumbnails and updateEmptyView in that order. The
 * scan builds items into loaded on that thread and posts each one to the main thread, which adds
 * it to videos. Thumbnails are set on the items in loaded, which are the same objects the list
 * shows. Files the scan rejects are deleted when it finishes, and isScanning lets both loops stop
 * early.
 */
package com.welsalor.mp3.mp3cutter.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.model.event.SongEntry;
import com.welsalor.mp3.mp3cutter.view.activity.ActivityPlayVideo;
import com.welsalor.mp3.mp3cutter.view.adapter.VideoHistoryAdapter;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.library_video.VideoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;

public class VideoLibraryFragment extends Fragment implements VideoHistoryAdapter.OnVideoActionListener, VideoItem {

    /**
     * The list the adapter is bound to; the shown code adds to it, sorts it and removes from it
     * only inside main-thread runnables or callbacks.
     */
    private ArrayList<AudioItem> videos;
    /** What the scan has found; videos, which the list shows, changes on the main thread only. */
    private ArrayList<AudioItem> loaded = new ArrayList<>();
    private VideoHistoryAdapter adapter;
    private RecyclerView recyclerView;
    TextView emptyView;
    View rootView;
    Context context;
    /**
     * Set true when scanVideos starts; the scan and thumbnail loops return as soon as they find it
     * false.
     */
    boolean isScanning;
    /**
     * While false, the scan runs an extra thumbnail pass when loaded reaches 20 or 50 items.
     */
    boolean thumbnailsDone = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_my_video, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupList runs here because it looks up views inside rootView, which onCreateView has
        // just inflated.
        setupList();
    }
    private void setupList()
    {
        // A new list is made on each setup and handed to the adapter, so the adapter and every
        // posted runnable share this one instance.
        videos = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.rcvvideohis);
        emptyView = rootView.findViewById(R.id.tvVideoEmpty);
        emptyView.setVisibility(View.GONE);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
        );
        recyclerView.addItemDecoration(mDividerItemDecoration);
        adapter = new VideoHistoryAdapter(videos, context, false);
        adapter.setListener(VideoLibraryFragment.this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
       // Listing the folder, reading metadata and creating a MediaPlayer per file are kept off the
       // main thread. Because the three steps run in order, items that got no thumbnail during the
       // scan get one afterwards, and the empty view is updated last.
       new Thread(){
           @Override
           public void run() {
               super.run();
               scanVideos();
               generateThumbnails();
               updateEmptyView();
           }
       }.start();

    }

    /**
     * Callable from any thread because it only posts. The check runs when the message is handled,
     * so it sees every item whose add was posted before it.
     */
    private void updateEmptyView()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(videos == null || videos.isEmpty())
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Runs on the worker thread. videoPath joins directory and file name directly, so the folder
     * path is expected to end with a separator.
     */
    private void scanVideos()
    {
        isScanning = true;
        String directory = MediaFiles.getFolder(context, MediaFiles.FOLDER_VIDEO);
        File dRecord = new File(directory);
        // listFiles gives null when the folder is missing or unreadable; then nothing is added or
        // deleted and only the final sort is posted.
        File[] videoFiles = dRecord.listFiles();
        ArrayList<String> listWrongFiles = new ArrayList<>();
        if(videoFiles != null) {
            for (File file: videoFiles) {
                // Each file queues a refresh that itself posts the empty-view check, so the empty
                // message follows items as they arrive.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                            updateEmptyView();
                    }
                });
                if(!isScanning) return;
                String videoPath = directory + file.getName();
                long date = file.lastModified();
                long size = file.length();
                // Files this small are treated as broken and removed later
                if (size <= 10000) {
                    // For example, a 9,500-byte file goes on the delete list without being opened.
                    listWrongFiles.add(videoPath);
                    continue;
                }
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    String metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // release is in its own try because it is declared to throw IOException, and a
                    // failure there should not reject the file.
                    try { retriever.release(); } catch (IOException e) { }
                    // If no player can be made for the file, the duration comes from its metadata;
                    // without that, the catch below marks the file for deletion.
                    MediaPlayer mMediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
                    int duration = mMediaPlayer != null ? mMediaPlayer.getDuration() : (int) Long.parseLong(metaDuration);
                    if (mMediaPlayer != null) mMediaPlayer.release();
                    if(!isScanning) return;
                    // Even when a player gave a duration, a file with no duration metadata goes on
                    // the delete list.
                    if(metaDuration != null)
                    {
                        // Only paths containing ".mp4" anywhere are listed; other readable files
                        // are neither listed nor deleted.
                        if(videoPath.contains(".mp4")) {
                            // The thumbnail starts null so that generateThumbnails fills it in
                            // later.
                            final AudioItem video = new AudioItem(file.getName(), videoPath,
                                    null, duration, size, date);
                            // The same object goes into loaded here and into videos on the main
                            // thread, so a thumbnail set later through loaded shows in the list.
                            loaded.add(video);
                            handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    videos.add(video);
                                    if(adapter != null)
                                    {
                                        // The adapter is told only at every fourth item (sizes 4,
                                        // 8, 12, ...); the rest appear with the notify after
                                        // sorting.
                                        if(videos.size() % 4 == 0)
                                        adapter.notifyDataSetChanged();
                                    }
                                    else {
                                        adapter = new VideoHistoryAdapter(videos, context, false);
                                        adapter.setListener(VideoLibraryFragment.this);
                                    }
                                }
                            });

                        }
                    }
                    else
                        listWrongFiles.add(videoPath);

                } catch (RuntimeException e) {
                    listWrongFiles.add(videoPath);
                }
                // Counts only accepted items; the 20th one triggers a pass over all 20. Items that
                // already have a thumbnail are skipped, so a repeated pass at the same count costs
                // only the loop.
                if((loaded.size() == 20 || loaded.size() == 50) && !thumbnailsDone)
                    generateThumbnails();
            }
        }
        // Deletion happens once, after the loop; if a stop check returned early, nothing is
        // deleted.
        if(!listWrongFiles.isEmpty())
            MediaFiles.deleteFiles(context, null, listWrongFiles);

        // Posts run in order, so every add queued above has run before this sort and notify.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sortVideos(videos);
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Runs on the scan thread, both from inside scanVideos and after it, so nothing adds to loaded
     * while this loop walks it. i counts visited items and is boxed so the posted runnable can
     * read it; the runnable reads the count when it runs, not when it was posted.
     */
    private void generateThumbnails()
    {
        final int[] i = {0};
        for (AudioItem video:
                loaded) {
            i[0]++;
            if(!isScanning) return;
            if (video.getThumbnail() == null){
                // A null result leaves the thumbnail null, so a later pass tries that file again.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if(!isScanning) return;
                try {
                    video.setThumbnail(bitmap);
                }
                catch (IndexOutOfBoundsException e)
                {

                }
                if(adapter != null)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(i[0] % 4 == 0)
                                adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
    /**
     * Sorts the given list in place; with videos it runs on the main thread, and the caller
     * notifies the adapter afterwards.
     */
    public void sortVideos(List<AudioItem> listItems){
        Collections.sort(listItems, new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem v1, AudioItem v2) {
                return compareDuration(v1, v2);
            }

            public int compareDuration(AudioItem v1, AudioItem v2)
            {
                // Newest first: each item is made with the file's date in the slot getDuration
                // reads (its length goes in the start-time slot).
                return Long.compare(v2.getDuration(), v1.getDuration());
            }
        });
    }
    @Override
    public void onItemClick(View v, int position) {

        // The sticky event stays held by EventBus, so the player activity can receive the item,
        // this fragment as VideoItem, and the position after it starts. The activity is started
        // only when the interstitial reports that it has finished.
        EventBus.getDefault().postSticky(new SongEntry(videos.get(position), this, position));
        final Intent intent = new Intent(context, ActivityPlayVideo.class);
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object params, int preloadedAdsCount) {
                VideoLibraryFragment.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onItemDeleted(AudioItem newVideo) {
        // The deleted item is not used here; only the empty message is refreshed.
        updateEmptyView();
    }

    @Override
    public void onVideoRemoved(int itemId) {
        // Indices from 0 to size-1 are removed; out-of-range values leave the list unchanged.
        if(itemId >= 0 && itemId < videos.size()) {
            videos.remove(itemId);
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }
}
