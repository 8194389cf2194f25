/*
 * RecyclerView adapter for the history of produced audio files. Each row shows a shortened title,
 * the size and duration, and a random-colored initial badge. Tapping a row goes to the
 * ItemClickListener. The more button opens a popup menu whose actions play the file after an
 * interstitial ad, delete it after confirmation, or set it as ringtone, notification or alarm
 * sound. Playing passes the item on as a sticky ItemHolder before starting CuttedActivity. A
 * successful delete removes the item from the shared list, refreshes the rows and then tells the
 * DeleteListener.
 */
package com.welsalor.mp3.mp3cutter.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.DeleteCallback;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemHolder;
import com.welsalor.mp3.mp3cutter.model.event.ItemPosition;
import com.welsalor.mp3.mp3cutter.view.activity.CuttedActivity;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;

public class SongHistoryAdapter extends RecyclerView.Adapter<SongHistoryAdapter.HistoryViewHolder> {

    /**
     * The caller's list, held by reference. A successful delete removes items from it, so the
     * caller sees the change.
     */
    private List<ThemeItem> songs;
    private static final long BYTES_PER_MB = 1048576L;
    private static final long BYTES_PER_KB = 1024L;
    private static final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    private Context context;


    /**
     * Optional; while it is null, row taps do nothing.
     */
    ItemClickListener itemClickListener;
    /**
     * Optional; called only after a file is deleted and its item has been removed from the list.
     */
    DeleteListener deleteListener;

    public SongHistoryAdapter(List<ThemeItem> songs, Context context) {
        this.songs = songs;
        this.context = context;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_history, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        ThemeItem song = songs.get(position);
        // Titles over 25 characters are cut to 20 characters plus "..", so a 30-character title
        // shows as 22 characters. Titles of 21 to 25 characters stay whole.
        if (song.getTitle().length() > 25) {
            holder.titleText.setText(song.getTitle().substring(0, 20) + "..");
        } else {
            holder.titleText.setText(song.getTitle());
        }
        // Value holds bytes and subtitle holds milliseconds, and both must parse as int. For
        // example, 65000 ms shows as 01:05.
        int size = Integer.parseInt(song.getValue());
        long time = Integer.parseInt(song.getSubtitle());
        String lengthTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(time),
                +TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        );
        holder.artistText.setText(formatSize(size) + " Time: " + lengthTime);

        // Takes the title's first character, so the title must not be empty.
        holder.initialText.setText(String.valueOf(song.getTitle().charAt(0)).toUpperCase());
        // The color is not stored on the item, so a row gets a new random color each time it is
        // rebound.
        Random rnd = new Random();
        int min = 0, max = 255;
        int r = min + rnd.nextInt(max + 1);
        int g = min + rnd.nextInt(max + 1);
        int b = min + rnd.nextInt(max + 1);
        // Captures the bind-time position. The notifyDataSetChanged after a delete rebinds every
        // row, which refreshes these captured positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, songs.get(position));
                }
            }
        });
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.OVAL);
        bgShape.setColor(Color.rgb(r, g, b));
        holder.initialText.setBackground(bgShape);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, position);
            }
        });
    }

    /**
     * Each action reads the item at the bind-time position when it is chosen. The three set-as
     * cases use the same check and differ only in the action code.
     */
    public void showPopupMenu(View v, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_audio_history, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_song_play:
                        playSong(position);
                        break;

                    case R.id.popup_song_delete:
                        confirmDelete(songs.get(position));
                        break;

                    case R.id.popup_song_set_ringtone:
                        // The action code selects the ringtone type. Without write-settings
                        // permission the request goes out as an ItemPosition event instead.
                        if (MediaFiles.canWriteSettings(context)) {
                            MediaFiles.setAsDefaultRingtone(songs.get(position), context, MediaFiles.ACTION_SET_RINGTONE);
                        } else {
                            EventBus.getDefault().post(new ItemPosition(songs.get(position), MediaFiles.ACTION_SET_RINGTONE));
                        }
                        break;

                    case R.id.popup_song_set_notifi:
                        if (MediaFiles.canWriteSettings(context)) {
                            MediaFiles.setAsDefaultRingtone(songs.get(position), context, MediaFiles.ACTION_SET_NOTIFICATION);
                        } else {
                            EventBus.getDefault().post(new ItemPosition(songs.get(position), MediaFiles.ACTION_SET_NOTIFICATION));
                        }
                        break;

                    case R.id.popup_song_set_alarm:
                        if (MediaFiles.canWriteSettings(context)) {
                            MediaFiles.setAsDefaultRingtone(songs.get(position), context, MediaFiles.ACTION_SET_ALARM);
                        } else {
                            EventBus.getDefault().post(new ItemPosition(songs.get(position), MediaFiles.ACTION_SET_ALARM));
                        }
                        break;
                }
                return false;
            }
        });
        // Shown through a MenuPopupHelper over the same menu instead of popupMenu.show(). This
        // lets icons be forced visible and dividers be drawn between menu groups.
        MenuBuilder mMBuilder = (MenuBuilder) popupMenu.getMenu();
        MenuPopupHelper mPop = new MenuPopupHelper(context, mMBuilder, v);
        mMBuilder.setGroupDividerEnabled(true);
        mPop.setForceShowIcon(true);
        mPop.show();
    }

    private void playSong(final int position) {
        // The song is posted and the activity started only once the ad listener reports
        // completion, so playback waits on the ad flow.
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object value, int typeAds) {
                // Posted sticky before startActivity, so the item is already cached when the new
                // activity registers with EventBus. The intent has no FLAG_ACTIVITY_NEW_TASK, so
                // context is expected to be an Activity.
                EventBus.getDefault().postSticky(new ItemHolder(songs.get(position)));
                Intent intent = new Intent(context, CuttedActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Asks for confirmation, naming the song's title, then deletes the file whose path is the
     * item's description. Cancelling does nothing.
     */
    private void confirmDelete(final ThemeItem song) {
        ConfirmDialog.ConfirmDialogListener confirmDialogListener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // deleteFiles takes a list of paths; here the list holds a single path.
                ArrayList<String> pathList = new ArrayList<>();
                pathList.add(song.getDescription());
                MediaFiles.deleteFiles(context, new DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean isSuccess, int code, ArrayList<String> filePaths) {
                        if (isSuccess) {
                            Toast.makeText(context, context.getString(R.string.xoa_file_thanh_cong), Toast.LENGTH_SHORT).show();
                            // Removes by equality rather than by position, so the right item goes
                            // even if the list changed after the menu opened.
                            songs.remove(song);
                            notifyDataSetChanged();
                            if (deleteListener != null) {
                                deleteListener.onDelete(song);
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.xoa_file_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, pathList);
            }

            @Override
            public void onCancel() {

            }
        };
        ConfirmDialog.show(context, context.getString(R.string.confirm_xoa_file, song.getTitle()),
                context.getString(R.string.allow), context.getString(R.string.tro_lai), confirmDialogListener, false);
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list passed to the constructor must not be null.
        return songs.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Holds the row's views, found once when the row is created.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView moreButton;
        public TextView titleText;
        public TextView artistText;
        public TextView initialText;


        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.song_name);
            artistText = itemView.findViewById(R.id.artist_name);
            initialText = itemView.findViewById(R.id.ic_title);
            moreButton = itemView.findViewById(R.id.btnMore);
        }
    }

    /**
     * Thresholds are strict: sizes above 1048576 bytes use MB, above 1024 bytes use KB, and
     * anything else uses bytes, with at most two decimals. For example, 1572864 gives 1.5 MB, 1500
     * gives 1500 / 1024 = 1.4648, shown as 1.46 KB, and exactly 1024 gives 1024 B.
     */
    public String formatSize(int size) {

        double kb;
        String res;
        if (size > BYTES_PER_MB) {
            kb = (double) size;
            res = context.getString(R.string.size) + " " + sizeFormat.format(kb / (BYTES_PER_MB)) + " MB -";
        } else if (size > BYTES_PER_KB) {
            kb = (double) size;
            res = context.getString(R.string.size) + " " + sizeFormat.format(kb / (BYTES_PER_KB)) + " KB -";
        } else {
            kb = (double) size;
            res = context.getString(R.string.size) + " " + sizeFormat.format(kb) + " B -";
        }
        return res;
    }

    public interface ItemClickListener {
        void onItemClick(int position, ThemeItem song);
    }

    public interface DeleteListener {
        void onDelete(ThemeItem song);
    }
}
