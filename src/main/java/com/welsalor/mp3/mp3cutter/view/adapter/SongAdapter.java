/*
 * RecyclerView adapter for a song list. Each row shows a ThemeItem's title, size and duration, an
 * initial-letter badge, an optional check-state icon and an optional 1-based index.
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindSongItem. Clicks go to
 * the SongActionListener set with setListener, and so do long clicks when the index is hidden.
 * Badge colors are picked at random once and cached on the item, and updateSongs swaps the whole
 * list and redraws it.
 */
package com.welsalor.mp3.mp3cutter.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.labels.LabelProvider;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import mp3cutter.mergeaudio.R;

public class SongAdapter extends RecyclerView.Adapter implements LabelProvider {

    /**
     * Held by reference with the caller. updateSongs replaces it, and bindSongItem writes cached
     * badge backgrounds into its items.
     */
    private ArrayList<ThemeItem> songs;
    private static final long BYTES_PER_MB = 1048576L;
    private static final long BYTES_PER_KB = 1024L;
    private static final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    Context context;
    SongActionListener listener;
    /**
     * When true, each row shows its 1-based number and no long-click listener is set.
     */
    boolean showIndex;

    public SongAdapter(Context context, ArrayList<ThemeItem> songs, boolean showIndex){
        this.context = context;
        this.songs = songs;
        this.showIndex = showIndex;
    }

    public SongViewHolder createHolder(ViewGroup parent, int viewType){
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.item_songs, parent, false);
        return new SongViewHolder(view);
    }

    public void bindSongItem(final SongViewHolder holder, final int position) {
        String title = songs.get(position).getTitle();
        // Titles over 25 characters keep their first 25 characters plus the text after the last
        // dot. For example, my_very_long_song_name_here.mp3 (31 characters) shows as
        // my_very_long_song_name_he... .mp3.
        if (title.length() > 25) {
            // When there is no dot, arr holds the whole title, and "..." alone follows.
            String[] arr = title.split("\\.");
            holder.titleText.setText(title.substring(0, 25) + (arr.length > 1 ? "... ." + arr[arr.length - 1] : "..."));
        } else {
            holder.titleText.setText(title);
        }
        // Any value other than unchecked or checked hides the icon.
        switch (songs.get(position).getStyleIndex()) {
            case ThemeItem.MODE_UNCHECKED:
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.ic_chua_chon);
                break;
            case ThemeItem.MODE_CHECKED:
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.ic_chon);
                break;
            default:
                holder.statusIcon.setVisibility(View.GONE);
                break;
        }
        if (showIndex) {
            holder.indexText.setVisibility(View.VISIBLE);
            holder.indexText.setText(String.valueOf(position + 1));
        } else {
            holder.indexText.setVisibility(View.GONE);
        }
        // Value holds the byte size as text and subtitle holds the duration in milliseconds.
        // Integer.parseInt throws on null or non-numeric text, and on sizes of 2^31 bytes or more.
        int size = Integer.parseInt(songs.get(position).getValue());

        int timeAudio = Integer.parseInt(songs.get(position).getSubtitle());


        // Shows whole minutes, then the seconds left over. For example, 185000 ms gives 3 minutes
        // and 185 - 180 = 5 seconds, shown as 03:05. A duration of 100 minutes or more widens the
        // minutes field.
        String lengthTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeAudio),
                +TimeUnit.MILLISECONDS.toSeconds(timeAudio) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeAudio))
        );
        Log.d("$$$$$$", "onBindViewHolder: " + formatSize(size) + " Time: " + lengthTime);
        holder.artistText.setText(formatSize(size) + " Time: " + lengthTime);
        //1 config text

        holder.initialText.setText(String.valueOf(songs.get(position).getTitle().charAt(0)).toUpperCase());
        //2 config background
        if (songs.get(position).getBackground() != null) {
            // The title's first character is used above, so an empty title throws before this
            // point.
            holder.initialText.setBackground(songs.get(position).getBackground());
        } else {
            // The first bind of an item picks a random color, with each channel from 0 to 255, and
            // stores the shape on the item. Later rebinds reuse it, so the badge keeps its color
            // while scrolling.
            Random rnd = new Random();
            int min = 0, max = 255;
            int r = min + rnd.nextInt(max + 1);
            int g = min + rnd.nextInt(max + 1);
            int b = min + rnd.nextInt(max + 1);
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setShape(GradientDrawable.OVAL);
            bgShape.setColor(Color.rgb(r, g, b));
            holder.initialText.setBackground(bgShape);
            songs.get(position).setBackground(bgShape);
        }


        // Uses the position captured at this bind, but rereads the item from the current list at
        // click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, songs.get(position));
                }
            }
        });

        if (!showIndex) {
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(position, songs.get(position));
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public String getLabel(int index) {
        // Uses the title's first character as the label. Any failure, such as an out-of-range
        // index or an empty title, yields "-".
        try {
            return String.valueOf(songs.get(index).getTitle().charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }

    }
    public void setListener(SongActionListener listener) {
        this.listener = listener;
    }

    /**
     * Same strict thresholds as SongHistoryAdapter.formatSize. For example, exactly 1048576 bytes
     * shows "1024 KB", because it is not greater than BYTES_PER_MB.
     */
    private String formatSize(int size) {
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
    /**
     * Both callbacks receive the bind-time position and the item at that index.
     */
    public interface SongActionListener {
        void onItemClick(int position, ThemeItem item);
        void onItemLongClick(int position, ThemeItem item);
    }

    /**
     * Looks up the row's views once when the row is created, so binding does no lookups.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {

        TextView indexText;
        private TextView titleText;
        private TextView artistText;
        private TextView initialText;
        ImageView statusIcon;
        LinearLayout itemLayout;
        public SongViewHolder(View songView){
            super(songView);
            indexText = songView.findViewById(R.id.txtCountIndex);
            titleText = songView.findViewById(R.id.song_name);
            artistText = songView.findViewById(R.id.artist_name1);
            initialText = songView.findViewById(R.id.ic_title);
            statusIcon = songView.findViewById(R.id.img_status);
            itemLayout = songView.findViewById(R.id.gridViewItemLayout);
        }
    }

    /**
     * The cast holds because createHolder only ever makes SongViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSongItem((SongViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row. Cached badge
     * colors live on the items, so new items get new random colors.
     */
    public void updateSongs(ArrayList<ThemeItem> songs){
        this.songs = songs;
        notifyDataSetChanged();
    }
}
