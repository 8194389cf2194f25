/*
 * Lists the user's saved audio files from four folders and lets the user open one for editing.
 * setupList attaches an adapter to the songs list, then a background thread runs loadSongs.
 * loadSongs reads each file's duration and posts every list change to the main looper, which runs
 * posted work in order, so the clear, the adds, the sort and the empty-label update happen in the
 * order they were posted. While started, the fragment also listens on EventBus for ItemPosition
 * events and asks for the write-settings permission. On return from the settings screen it sets
 * the pending item as the default ringtone. A clicked item reaches CuttedActivity as a sticky
 * event after an interstitial ad.
 */
package com.welsalor.mp3.mp3cutter.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemHolder;
import com.welsalor.mp3.mp3cutter.model.event.ItemPosition;
import com.welsalor.mp3.mp3cutter.view.activity.CuttedActivity;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.adapter.SongHistoryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioLibraryFragment extends Fragment implements  SongHistoryAdapter.ItemClickListener, SongHistoryAdapter.DeleteListener {
    private RecyclerView recyclerView;
    /**
     * Shared between the scan thread and the UI. The same list object is given to the adapter, and
     * it is changed only from runnables posted to the main looper, never directly from the scan
     * thread.
     */
    private ArrayList<ThemeItem> songs = new ArrayList<>();
    private SongHistoryAdapter adapter;

    View view;
    Context context;

    TextView emptyText;

    /**
     * Remembers the item from the last ItemPosition event, so onActivityResult can apply it after
     * the user returns from the settings screen.
     */
    ItemPosition pendingPosition;

    /**
     * Checked before each file and again after each metadata read; once false, loadSongs returns
     * without posting the final sort and refresh.
     */
    boolean running=true;


    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with registering in onStart, so onPositionEvent fires only
        // while the fragment is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent container's context is kept for folders, dialogs and starting activities; a
        // null container would throw here.
        context = container.getContext();
        view = inflater.inflate(R.layout.fragment_my_audio, container, false);
        return view;
    }

    /**
     * Can be called from the scan thread because the check is posted. It reads songs when the
     * runnable runs, so it sees every add posted before it.
     */
    private void updateEmptyState(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (songs == null || songs.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupList reads the view field set in onCreateView, so it must run after the view
        // exists.
        setupList();
    }

    /**
     * The folders are scanned on a background thread, and each song found is added to the songs
     * list that the adapter reads on the main thread.
     */
    private void setupList() {
        recyclerView = view.findViewById(R.id.rcvmusichis);
        emptyText=view.findViewById(R.id.tvAudioEmpty);
        emptyText.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(AudioLibraryFragment.this.getContext()));

        adapter = new SongHistoryAdapter(songs, getContext());
        adapter.setItemClickListener(AudioLibraryFragment.this);
        adapter.setDeleteListener(AudioLibraryFragment.this);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        adapter.notifyDataSetChanged();

        // loadSongs posts all its list changes before updateEmptyState posts its check, so the
        // check runs after them on the main looper and sees the finished list.
        new Thread(){
            @Override
            public void run() {
                super.run();
                loadSongs();
                updateEmptyState();
            }
        }.start();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are ignored. Only whether writing settings is now allowed
        // decides whether the pending item becomes the default ringtone.
        if (MediaFiles.canWriteSettings(context)) {
            if (pendingPosition != null) {
                MediaFiles.setAsDefaultRingtone(pendingPosition.getItem(), context, pendingPosition.getPosition());
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPositionEvent(ItemPosition position) {
        if (position != null) {
            pendingPosition = position;
            // Asks the user first, then opens the system screen for this package's write-settings
            // permission, using the item's position as the request code.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.write_setting_text));
            builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    startActivityForResult(intent, position.getPosition());
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Not cancellable, so the prompt closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.show();
        }
    }
    public void sortSongs(List<ThemeItem> songslist) {
        // Compares the decimal text of each getTime value with the arguments swapped, which gives
        // descending order. For times 1000 and 2000, compare returns "2000".compareTo("1000") > 0,
        // so 2000 comes first.
        Collections.sort(songslist, new Comparator<ThemeItem>() {
            public int compare(ThemeItem v1, ThemeItem v2) {
                String v1len = String.valueOf(v2.getTime());
                String v2len = String.valueOf(v1.getTime());
                return v1len.compareTo(v2len);
            }
        });
    }
    /**
     * Rebuilds songs from the alarm, music, notification and ringtone folders. listFiles returns
     * null when a folder is missing, so the loop over it would throw. Files of 10000 bytes or
     * less, and files whose metadata cannot be read, are skipped. The running flag stops the scan
     * part-way through.
     */
    private void loadSongs() {
        // The clear is posted before any add, so the main looper empties the list before the new
        // results arrive.
        new Handler(Looper.getMainLooper()).post(() -> songs.clear());
        // Each path below is this folder text plus the file name with nothing between them, so the
        // result of getFolder is expected to end with a separator.
        String dirAlarm = MediaFiles.getFolder(context, MediaFiles.FOLDER_ALARM);
        File fileAlarm = new File(dirAlarm);
        File listAlarm[] = fileAlarm.listFiles();
        String dirMusic = MediaFiles.getFolder(context, MediaFiles.FOLDER_MUSIC);
        File fileMusic = new File(dirMusic);
        File listMusic[] = fileMusic.listFiles();
        String dirNotification = MediaFiles.getFolder(context, MediaFiles.FOLDER_NOTIFICATION);
        File fileNotification = new File(dirNotification);
        File listNotification[] = fileNotification.listFiles();
        String dirRingtone = MediaFiles.getFolder(context, MediaFiles.FOLDER_RINGTONE);
        File fileRingtone = new File(dirRingtone);
        File listRingtone[] = fileRingtone.listFiles();
        for (File alarm : listAlarm) {
            // Only the alarm loop posts an empty-label update for every file it visits.
            new Handler(Looper.getMainLooper()).post(()->{
                updateEmptyState();
            });
            if (!running) return;
            String name = alarm.getName();
            String path = dirAlarm + alarm.getName();
            if (MediaFiles.isAudioFileName(name, context)) {
                Log.d("áaasdas", "getListFile: " + path);
                if (alarm.length() > 10000) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(path);
                        // METADATA_KEY_DURATION yields the length in milliseconds as text, or null
                        // if the file lacks it; a null duration is passed on as is.
                        String duration = (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        metaRetriever.release();
                        if (!running) return;

                        ThemeItem song = (new ThemeItem(alarm.getName(), duration,path, null,String.valueOf(alarm.length()), ThemeItem.MODE_NONE));
                        song.setTime(alarm.lastModified());
                        // Alarm items are added and shown one by one. If adapter is still null, an
                        // adapter over songs is created with both listeners instead of a notify.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                songs.add(song);
                                if(adapter!=null){
                                    adapter.notifyDataSetChanged();
                                }else {
                                    adapter=new SongHistoryAdapter(songs,context);
                                    adapter.setDeleteListener((SongHistoryAdapter.DeleteListener)AudioLibraryFragment.this);
                                    adapter.setItemClickListener((SongHistoryAdapter.ItemClickListener)AudioLibraryFragment.this);}
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }
        }
        // Music, notification and ringtone items are added without a notify; the final posted
        // runnable refreshes the adapter once.
        for (File music : listMusic) {
            if (!running) return;

            String name = music.getName();
            String path = dirMusic + music.getName();
            if (MediaFiles.isAudioFileName(name, context)) {
                if (music.length() > 10000) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(path);
                        String duration = (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        metaRetriever.release();
                        if (!running) return;
                        ThemeItem song = (new ThemeItem(music.getName(), duration,path, null,String.valueOf(music.length()), ThemeItem.MODE_NONE));
                        song.setTime(music.lastModified());
                        new Handler(Looper.getMainLooper()).post(() -> songs.add(song));
                    } catch (Exception e) {
                    }
                }

            }
        }
        for (File notification : listNotification) {
            if (!running) return;
            String name = notification.getName();
            String path = dirNotification + notification.getName();
            if (MediaFiles.isAudioFileName(name, context)) {
                if (notification.length() > 10000) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(path);
                        String duration = (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        metaRetriever.release();
                        if (!running) return;
                        ThemeItem song = (new ThemeItem(notification.getName(), duration,path, null,String.valueOf(notification.length()), ThemeItem.MODE_NONE));
                        song.setTime(notification.lastModified());
                        new Handler(Looper.getMainLooper()).post(() -> songs.add(song));
                    } catch (Exception e) {
                    }
                }
            }
        }
        for (File ringtone : listRingtone) {
            if (!running) return;
            Log.d("fasfsafsaf", "getListFile: " + ringtone.getName());
            String name = ringtone.getName();
            String path = dirRingtone + ringtone.getName();
            if (MediaFiles.isAudioFileName(name, context)) {
                if (ringtone.length() > 10000) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(path);
                        String duration = (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        metaRetriever.release();
                        if (!running) return;
                        ThemeItem song = (new ThemeItem(ringtone.getName(), duration,path, null,String.valueOf(ringtone.length()), ThemeItem.MODE_NONE));
                        song.setTime(ringtone.lastModified());
                        new Handler(Looper.getMainLooper()).post(() -> songs.add(song));
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Sorting runs in the final notify, after every folder's songs have been added on the main
        // thread, so the list ends up ordered.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               sortSongs(songs);
               if(adapter!=null){
                   adapter.notifyDataSetChanged();
               }
            }
        });
    }

    @Override
    public void onItemClick(int position, final ThemeItem item) {
        // Navigation waits for the interstitial to finish. The item is posted as a sticky event,
        // so CuttedActivity still receives it when it registers, even though it starts after the
        // post.
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                EventBus.getDefault().postSticky(new ItemHolder(item));

                Intent intent=new Intent(context,CuttedActivity.class);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onDelete(ThemeItem item) {
        // Deleting only refreshes the empty label; the check runs on the main looper against
        // songs.
        updateEmptyState();
    }



}
