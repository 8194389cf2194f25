/*
 * Lists video files in a RecyclerView and gives each row a popup menu. A row shows the item's
 * thumbnail, file name, size in MB and a mm:ss time taken from the item's start time. The list
 * passed to the constructor is the adapter's backing data, and it is edited in place when a delete
 * succeeds. The select-mode flag decides the menu: normal mode offers trim, delete and share,
 * while select mode offers only trim and share. Trimming posts the item as a sticky EventBus
 * SongHolder before starting VideoTrimActivity. Row taps and finished deletions go to the
 * OnVideoActionListener given through setListener.
 */
package com.welsalor.mp3.mp3cutter.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.DeleteCallback;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioItem;
import com.welsalor.mp3.mp3cutter.model.event.SongHolder;
import com.welsalor.mp3.mp3cutter.service.MyService;
import com.welsalor.mp3.mp3cutter.view.activity.VideoTrimActivity;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;

public class VideoHistoryAdapter extends RecyclerView.Adapter<VideoHistoryAdapter.VideoViewHolder> {
    private List<AudioItem> videos;
    private Context context;
    /**
     * Fixed by the constructor and read only in showPopupMenu, where it picks which menu resource
     * is inflated and which click handler is attached.
     */
    boolean selectMode = false;
    /**
     * Optional and null-checked at every use, so without setListener row taps do nothing and
     * deletions are not reported.
     */
    private OnVideoActionListener listener;

    /**
     * Keeps a reference to the caller's list rather than a copy, so the removal done in
     * confirmDelete also changes the caller's list.
     */
    public VideoHistoryAdapter(List<AudioItem> videos, Context context,boolean isSelected) {
        this.videos = videos;
        this.context = context;
        this.selectMode = isSelected;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_videos_history, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoViewHolder holder, final int position) {
        String nameVideo = Uri.parse(videos.get(position).getPath()).getPath();
        File file = new File(nameVideo);
        // The else branch clears the bitmap so that a recycled holder does not keep showing the
        // previous row's image behind the default thumbnail.
        if (videos.get(position).getThumbnail() != null) {
            holder.thumbnail.setImageBitmap(videos.get(position).getThumbnail());
            holder.thumbnail.setBackgroundResource(R.drawable.background_black);
        } else {
            holder.thumbnail.setImageBitmap(null);
            holder.thumbnail.setBackgroundResource(R.drawable.default_video_thumbnail);
        }

        holder.name.setText(file.getName());

        // File.length returns 0 for a missing file, so the row then shows 0.0 MB. For 3.0546 MB
        // the fraction is 305 - 300 = 5, which is padded to "3.05". Because the float is later
        // printed with Float.toString, a trailing zero is dropped: 3.10 shows as 3.1.
        float sizeMB = file.length() / 1024f / 1024f;
        // two decimal places, keeping the leading zero of the fraction
        int fraction = (int) (sizeMB * 100) - (int) (sizeMB) * 100;
        float size = Float.parseFloat(((int) (sizeMB) + "." + (fraction < 10 ? "0" : "") + fraction));
        final long startDuration = videos.get(position).getStartTime();

        // Minutes are not wrapped into hours. For example, 125000 ms gives 2 minutes and 125 - 120
        // = 5 seconds, shown as "02:05", while 75 minutes shows as "75:00".
        final String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startDuration),
                TimeUnit.MILLISECONDS.toSeconds(startDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startDuration)));
        holder.size.setText(context.getResources().getString(R.string.size) + " " + size + " MB");
        holder.duration.setText(context.getResources().getString(R.string.time) + " " + time);
        // The position is captured at bind time and later used to index videos when a menu item is
        // chosen.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(holder.actionButton, position);
            }
        });

        // click item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the adapter position captured at bind time, not a live adapter position.
                if (listener != null) {
                    listener.onItemClick(holder.itemView, position);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Looks up the row's child views once per holder so that every later bind reuses these
     * references.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail, actionButton;
        public TextView name, size, duration;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            size = itemView.findViewById(R.id.size);
            duration = itemView.findViewById(R.id.video_duration);
            actionButton = itemView.findViewById(R.id.actionVideo);
        }
    }

    /**
     * v is the anchor for the popup, and position indexes videos in every menu action.
     */
    public void showPopupMenu(View v, final int position) {

        PopupMenu popup = new PopupMenu(context, v);
        if(!selectMode){
            popup.inflate(R.menu.popup_video);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Trimming is refused while the static MyService.running flag is set.
                        case R.id.popup_video_edit_l:
                            // cắt file video
                            if (MyService.running) {
                                // This dialog only informs the user; its single button has no
                                // handler, so dismissing it does nothing more.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.thong_bao));
                                builder.setMessage(context.getString(R.string.tien_trinh_dang_chay));
                                builder.setNegativeButton(context.getString(R.string.alert_ok_button), null);
                                builder.show();
                            } else {
                                // The trim screen opens only from the ad completion callback. The
                                // item is posted as a sticky event first so that VideoTrimActivity
                                // still receives it, even though that activity subscribes after
                                // being started.
                                AdsManager.showInterstitial(new AdCompletionListener() {
                                    @Override
                                    public void onAdFinished(Object data, int choice) {
                                        EventBus.getDefault().postSticky(new SongHolder(videos.get(position)));
                                        Intent intent = new Intent(context, VideoTrimActivity.class);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                            break;
                        // Deletion goes through a confirmation dialog, and the list is only
                        // changed once the delete callback reports success.
                        case R.id.popup_video_detele:
                            // xóa file video
                            confirmDelete(videos.get(position));
                            break;

                        // Sharing hands a one-element path list to MediaFiles.shareFiles.
                        case R.id.popup_video_share_l:
                            // chia sẻ file video
                            ArrayList<String> list = new ArrayList<>();
                            list.add(videos.get(position).getPath());
                            MediaFiles.shareFiles(context, MediaFiles.ACTION_SHARE_VIDEO, list);
                            break;
                    }
                    // Returning false reports the click as not consumed by this listener.
                    return false;
                }
            });
        }else{
            // The select-mode menu has no delete entry. Its trim and share cases repeat the
            // normal-mode flow.
            popup.inflate(R.menu.popup_video_select_cut);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_cut_video:
                            // cắt file video
                            if (MyService.running) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.thong_bao));
                                builder.setMessage(context.getString(R.string.tien_trinh_dang_chay));
                                builder.setNegativeButton(context.getString(R.string.alert_ok_button), null);
                                builder.show();
                            } else {
                                AdsManager.showInterstitial(new AdCompletionListener() {
                                    @Override
                                    public void onAdFinished(Object data, int choice) {
                                        EventBus.getDefault().postSticky(new SongHolder(videos.get(position)));
                                        Intent intent = new Intent(context, VideoTrimActivity.class);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                            break;
                        case R.id.item_share:
                            // chia sẻ file video
                            ArrayList<String> list = new ArrayList<>();
                            list.add(videos.get(position).getPath());
                            MediaFiles.shareFiles(context, MediaFiles.ACTION_SHARE_VIDEO, list);
                            break;
                    }
                    return false;
                }
            });
        }



        // The cast relies on the support PopupMenu exposing its menu as a MenuBuilder. Showing the
        // menu through MenuPopupHelper on that same menu object is what allows icons to be forced
        // visible and group dividers to be drawn.
        MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
        MenuPopupHelper optionsMenu = new MenuPopupHelper(context, menuBuilder, v);
        menuBuilder.setGroupDividerEnabled(true);
        optionsMenu.setForceShowIcon(true);

        optionsMenu.show();
    }

    /**
     * Asks for confirmation, then deletes the single file at the item's path and updates the list
     * only when the deletion succeeds.
     */
    private void confirmDelete(final AudioItem item) {

        // This local variable hides the adapter's listener field, which is why the callback below
        // reaches the field through VideoHistoryAdapter.this.
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                DeleteCallback deleteCallback = new DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success, int totalFile, ArrayList<String> listFined) {
                        if (success) {
                            Toast.makeText(context, context.getString(R.string.xoa_file_thanh_cong), Toast.LENGTH_SHORT).show();
                            // Removal uses equals on the item. The full notifyDataSetChanged
                            // rebinds every row, which also refreshes the positions captured by
                            // the click listeners.
                            videos.remove(item);
                            notifyDataSetChanged();
                            if (VideoHistoryAdapter.this.listener != null) {
                                VideoHistoryAdapter.this.listener.onItemDeleted(item);
                            }

                        } else {
                            // On failure the list and the listener are left untouched.
                            Toast.makeText(context, context.getString(R.string.xoa_file_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                ArrayList<String> list = new ArrayList<>();
                list.add(item.getPath());
                MediaFiles.deleteFiles(context, deleteCallback, list);
            }

            @Override
            public void onCancel() {

            }
        };

        // The confirmation message is formatted with the item's title.
        ConfirmDialog.show(context, context.getString(R.string.confirm_xoa_file, item.getTitle()), context.getString(R.string.allow), context.getString(R.string.tro_lai),
                listener, false);
    }

    public void setListener(OnVideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for a row tap, with the bound position, and for an item that was deleted and
     * already removed from the list.
     */
    public interface OnVideoActionListener {
        void onItemClick(View view, int position);

        void onItemDeleted(AudioItem item);
    }
}
