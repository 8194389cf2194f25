/*
 * Lists the audio files found on the device, lets the user filter and sort them, and hands the
 * chosen songs on according to the intent's action. In merge mode, taps mark songs, and the merge
 * button posts unmarked copies of them as a sticky event before opening
 * ChangeIndexMergeAudioActivity. In cut mode, a tap opens RingdroidEditActivity with the file's
 * path. In any other mode, a tap opens a format dialog, runs AudioCutter with a ConvertFragment
 * showing progress, and onComplete opens the result through openResult. allSongs, displayedSongs
 * and cachedSongs share the same ThemeItem objects, and displayedSongs is only ever refilled in
 * place, because the adapter holds that one list.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import ads.remote.config.AdsConfig;

import com.welsalor.mp3.mp3cutter.model.CompletionCallback;
import com.welsalor.mp3.mp3cutter.Ringdroid.SongScanner;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioCutter;
import com.welsalor.mp3.mp3cutter.model.ProgressCallback;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemHolder;
import com.welsalor.mp3.mp3cutter.model.event.ItemListHolder;
import com.welsalor.mp3.mp3cutter.service.MyService;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;
import com.welsalor.mp3.mp3cutter.view.adapter.SongAdapter;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;
import com.welsalor.mp3.mp3cutter.view.fragment.ConvertFragment;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The callbacks at the end (onCancel, onRunInBackground, onComplete, onResult) come from the
 * interfaces implemented here; onComplete receives AudioCutter's result.
 */
public class AudioSelectActivity extends MyBaseActivityWithAds implements CompletionCallback, SongAdapter.SongActionListener, ConvertFragment.MergeOptionsListener {
    /**
     * Equal to the value the name choice stores in sortOption, and loadSongs applies a name sort
     * on start.
     */
    private static final int DEFAULT_SORT_TYPE = 1;
    /**
     * Intent extra key for the path of the song handed to RingdroidEditActivity in cut mode.
     */
    public static final String EXTRA_FILE_PATH = "FILE_PATH";
    private SongAdapter adapter;

    TextView emptyView;
    TextView titleView;
    /**
     * Every scanned song in scan order; the sorts never reorder it, and searches refill from it.
     */
    private ArrayList<ThemeItem> allSongs;
    /**
     * The list object the adapter was built with; it is refilled through copySongs and never
     * replaced, so the adapter keeps seeing its contents.
     */
    private ArrayList<ThemeItem> displayedSongs;
    /**
     * The list a narrowing search started from, so that one backspace can restore it; it is
     * emptied after a backspace.
     */
    private ArrayList<ThemeItem> cachedSongs;
    Button mergeButton;
    int pendingCount;
    /**
     * Progress sink taken from the convert fragment; stays null unless the action is convert.
     */
    ProgressCallback convertProgress;
    ConvertFragment convertFragment;
    private Context appContext;

    /**
     * Unmarked copies of the marked songs, rebuilt on each merge click and posted to the next
     * screen.
     */
    ArrayList<ThemeItem> selectedSongs = new ArrayList<>();
    /**
     * Starts as cut and is replaced in onCreate by the intent's action when there is one; it picks
     * the title, what a tap does and whether the convert fragment is used.
     */
    String action = MainActivity.CUT_AUDIO_ACTION;
    /**
     * Count of songs marked for merging; the button is hidden at 0 and the merge needs at least 2.
     */
    int selectedCount = 0;
    boolean convertFragmentHidden = false;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    /**
     * Query length seen by the previous afterTextChanged; a shorter query is handled as a
     * backspace, and an equal or longer one as narrowing.
     */
    private int lastTextLength = 0;
    /**
     * Used as the zero-based position of the checked item in the sort menu.
     */
    int sortOption = DEFAULT_SORT_TYPE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // Storage is checked before setContentView; on failure the method returns with no layout,
        // and the error dialog's button finishes the activity.
        String ext = Environment.getExternalStorageState();
        if (ext.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getText(R.string.sdcard_readonly));
            return;
        }
        if (ext.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getText(R.string.sdcard_shared));
            return;
        }
        if (!ext.equals(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getResources().getText(R.string.no_sdcard));
            return;
        }

        final String intentAction = getIntent().getAction();
        Log.d("IOIOI", "onCreate: "+intentAction);
        // With no action the default cut mode stays.
        if (intentAction != null) {
            action = intentAction;
        }

        Log.d("IOIOI", "onCreate:333 "+intentAction);
        setContentView(R.layout.activity_select_audio);

        // initViews picks the title from action, so action must be set first.
        initViews();
        initAds();
    }

    private void initAds() {
        try {
            // Any failure in the ad config check is swallowed so the screen still opens.
            AdsConfig.newInstance(this).checkAdsConfig();
        } catch (Exception e) {
        }
    }

    private void initViews() {
        allSongs = new ArrayList<>();
        displayedSongs = new ArrayList<>();
        cachedSongs = new ArrayList<>();

        // Looked up before loadSongs and updateEmptyView, because updateEmptyView sets its
        // visibility.
        emptyView = findViewById(R.id.tvAudioEmptySelect);
        emptyView.setVisibility(View.GONE);
        // Runs before the adapter exists, so its notify and sort updates are skipped, and the
        // adapter starts from the already name-sorted displayedSongs.
        loadSongs();
        updateEmptyView();

        titleView = findViewById(R.id.titleSelectAudio);
        recyclerView = findViewById(R.id.recycler_view);
        searchEditText = findViewById(R.id.edtSearch);
        mergeButton = findViewById(R.id.btnMergeSelectAudio);
        mergeButton.setText(getString(R.string.count_merge, 0));
        // The adapter keeps this exact list, which is why every later change refills
        // displayedSongs instead of assigning a new list.
        adapter = new SongAdapter(getApplicationContext(), displayedSongs, false);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        mergeButton.setVisibility(View.GONE);
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fewer than two marks, only a toast is shown.
                if (selectedCount < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.chon_2_ban_nhac), Toast.LENGTH_SHORT).show();
                } else {
                    // The first pass takes marked songs in their shown order. Each is copied with
                    // its mark cleared, so the next screen gets unmarked items while the marks
                    // here stay.
                    selectedSongs.clear();
                    for (ThemeItem song : displayedSongs) {
                        if (song.getStyleIndex() == ThemeItem.MODE_CHECKED) {
                            ThemeItem newSong = new ThemeItem(song);
                            newSong.setStyle(ThemeItem.MODE_NONE);
                            selectedSongs.add(newSong);
                        }
                    }
                    // marked songs that a search now hides come after the shown ones
                    for (ThemeItem song : allSongs) {
                        if (song.getStyleIndex() == ThemeItem.MODE_CHECKED && !displayedSongs.contains(song)) {
                            ThemeItem newSong = new ThemeItem(song);
                            newSong.setStyle(ThemeItem.MODE_NONE);
                            selectedSongs.add(newSong);
                        }
                    }
                    // The list is posted only after the interstitial finishes, just before
                    // ChangeIndexMergeAudioActivity starts; being sticky, the event is still there
                    // for that activity to read.
                    AdsManager.showInterstitial(new AdCompletionListener() {
                        @Override
                        public void onAdFinished(Object input, int output) {
                            EventBus.getDefault().postSticky(new ItemListHolder(selectedSongs));
                            Intent intent = new Intent(getApplicationContext(), ChangeIndexMergeAudioActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                boolean isBackSpace = false;
                ArrayList<ThemeItem> removeAccentSongs = new ArrayList<>();

                // An empty query starts from all songs; the filter below then keeps all of them,
                // since every title starts with the empty string.
                if (editable.length() == 0) {
                    // copy all
                    displayedSongs = copySongs(allSongs, displayedSongs);
                }

                // Equal length also lands here, so a query edited without getting shorter filters
                // only the songs already shown.
                if (editable.length() >= lastTextLength) {
                    // if text increase, search in displaying list

                    // if current lists is cleared (last search has no result), reload all
                    if (displayedSongs.isEmpty()) {
                        displayedSongs = copySongs(allSongs, displayedSongs);
                    }
                } else {
                    // text decrease (backspace)
                    isBackSpace = true;
                    // Trace: typing "a" then "ab" caches the list as it was before each filter; a
                    // backspace to "a" restores the list that "ab" started from and empties the
                    // cache, so a second backspace starts from allSongs.
                    if (cachedSongs.isEmpty()) {
                        displayedSongs = copySongs(allSongs, displayedSongs); // copy all
                    } else {
                        displayedSongs = copySongs(cachedSongs, displayedSongs); // copy from cache
                    }
                }

                // True when stripping diacritics changes the query, which means it carried
                // accents. In that case the prefix pass compares the raw upper-cased text, so
                // accents in the query must match accents in the title.
                boolean hasSpecialCharacter = !editable.toString().isEmpty() && !removeDiacritics(editable.toString()).equals(editable.toString());

                if (hasSpecialCharacter) {
                    for (ThemeItem song : displayedSongs) {
                        if (song.getTitle().toUpperCase().startsWith(editable.toString().toUpperCase())) {
                            removeAccentSongs.add(song);
                        }
                    }
                    // The second pass adds titles that contain the query anywhere, without
                    // changing case, and skips items already taken by the prefix pass, so prefix
                    // matches stay first and none is listed twice. The skip uses equals on
                    // ThemeItem, that is the same item, as both passes walk the same list.
                    for (ThemeItem song : displayedSongs) {
                        if (removeDiacritics(song.getTitle()).contains(removeDiacritics(editable.toString()))) {
                            boolean ok = true;
                            for (ThemeItem addedSong : removeAccentSongs) {
                                if (addedSong.equals(song)) {
                                    ok = false;
                                }
                            }
                            if (ok) {
                                removeAccentSongs.add(song);
                            }
                        }
                    }
                } else {
                    // Without accents in the query, the prefix pass ignores both accents and case;
                    // for example, the query "bai" matches the title "Bài hát". These matches go
                    // first.
                    for (ThemeItem song : displayedSongs) {
                        if (removeDiacritics(song.getTitle()).toUpperCase().startsWith(removeDiacritics(editable.toString()).toUpperCase())) {
                            removeAccentSongs.add(song);
                        }
                    }
                    // The contains pass ignores accents but not case, and it skips items already
                    // taken by the prefix pass, as in the accented branch.
                    for (ThemeItem song : displayedSongs) {
                        if (removeDiacritics(song.getTitle()).contains(removeDiacritics(editable.toString()))) {
                            boolean ok = true;
                            for (ThemeItem addedSong : removeAccentSongs) {
                                if (addedSong.equals(song)) {
                                    ok = false;
                                }
                            }
                            if (ok) {
                                removeAccentSongs.add(song);
                            }
                        }
                    }
                }

                // At this point displayedSongs still holds the unfiltered input, so that input is
                // what gets cached.
                if (!isBackSpace) {
                    // keep the list this search started from, restored on backspace
                    cachedSongs = copySongs(displayedSongs, cachedSongs);
                } else {
                    cachedSongs.clear();
                }
                // removeAccentSongs is a new list, so source and destination differ, as copySongs
                // needs.
                displayedSongs = copySongs(removeAccentSongs, displayedSongs);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(0);
                }
                updateEmptyView();
                // Stored last so the next call can compare the new length against this one.
                lastTextLength = editable.length();
            }

        });

        switch (action) {
            case MainActivity.MERGE_AUDIO_ACTION:
                titleView.setText(getString(R.string.ghep_nhacc));
                break;
            case MainActivity.CUT_AUDIO_ACTION:
                titleView.setText(getString(R.string.chon_nhac));
                break;
            case MainActivity.CONVERT_AUDIO_ACTION:
                titleView.setText(getString(R.string.doi_dinh_dang));
                break;
        }
    }

    /**
     * NFD splits each accented letter into its base letter plus combining marks, and the regex
     * deletes the marks, so "Bài" gives "Bai". Letters with no decomposition pass through
     * unchanged. The pattern is compiled on each call, and the search calls this once or more for
     * every title.
     */
    private String removeDiacritics(String input) {
        String nfdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    private void updateEmptyView() {
        // A null list is shown as empty.
        if (displayedSongs == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (displayedSongs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills dest in place with the items of src and returns dest, so the reference the adapter
     * holds stays valid. The items themselves are shared, so a merge mark set on one list stays
     * on the others. src and dest must be different lists, because clearing dest first would
     * otherwise empty src before it is read.
     */
    private ArrayList<ThemeItem> copySongs(ArrayList<ThemeItem> src, ArrayList<ThemeItem> dest) {
        dest.clear();
        for (ThemeItem song : src) {
            dest.add(song);
        }
        return dest;
    }

    /**
     * Appends to allSongs rather than replacing its contents.
     */
    private void loadSongs() {
        allSongs.addAll(SongScanner.scanSongs(getApplicationContext()));
        displayedSongs = copySongs(allSongs, displayedSongs);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Only displayedSongs is sorted; allSongs keeps scan order, so a search that refills from
        // allSongs starts from scan order again.
        sortByName();
    }

    public void onSortOption(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.date_sort:
                        sortByDate();
                        sortOption = 3;
                        break;
                    case R.id.name_sort:
                        sortByName();
                        sortOption = 1;
                        break;
                    case R.id.size_sort:
                        sortBySize();
                        sortOption = 2;
                        break;
                    case R.id.type_sort:
                        sortByType();
                        sortOption = 4;
                        break;
                }
                return false;
            }
        });
        popupMenu.inflate(R.menu.sort_option);
        // getItem is zero-based, so the 1 to 4 stored above must match the item order in
        // R.menu.sort_option.
        popupMenu.getMenu().getItem(sortOption).setChecked(true);
        popupMenu.show();
    }

    private void sortByDate() {
        // Ascending by the integer in getSubtitle, the field showConvertDialog and convertAudio
        // read as a duration in ms. parseInt throws on non-numeric text, and Long.compare avoids
        // the overflow that subtraction could hit.
        Collections.sort(displayedSongs, new Comparator<ThemeItem>() {
            @Override
            public int compare(ThemeItem song1, ThemeItem song2) {
                return Long.compare(Integer.parseInt(song1.getSubtitle()), Integer.parseInt(song2.getSubtitle()));
            }
        });

        if (adapter != null) {
            // Like the other sorts, it sorts displayedSongs in place, passes the same list to the
            // adapter and jumps back to the top.
            adapter.updateSongs(displayedSongs);
            recyclerView.scrollToPosition(0);
        }
    }

    private void sortByName() {
        Collections.sort(displayedSongs, new Comparator<ThemeItem>() {
            @Override
            public int compare(ThemeItem song1, ThemeItem song2) {
                return song1.getTitle().compareToIgnoreCase(song2.getTitle());
            }
        });
        if (adapter != null) {
            adapter.updateSongs(displayedSongs);
            recyclerView.scrollToPosition(0);
        }
    }

    private void sortBySize() {
        // Ascending by getValue, which openResult fills with the file length in bytes; a value
        // above 2,147,483,647 makes parseInt throw.
        Collections.sort(displayedSongs, new Comparator<ThemeItem>() {
            @Override
            public int compare(ThemeItem song1, ThemeItem song2) {
                return Long.compare(Integer.parseInt(song1.getValue()), Integer.parseInt(song2.getValue()));
            }
        });
        if (adapter != null) {
            adapter.updateSongs(displayedSongs);
            recyclerView.scrollToPosition(0);
        }
    }

    private void sortByType() {
        // Orders by getTag ignoring case; the same tag is passed to ConfirmDialog as the song's
        // format.
        Collections.sort(displayedSongs, new Comparator<ThemeItem>() {
            @Override
            public int compare(ThemeItem song1, ThemeItem song2) {
                return song1.getTag().compareToIgnoreCase(song2.getTag());
            }
        });
        if (adapter != null) {
            adapter.updateSongs(displayedSongs);
            recyclerView.scrollToPosition(0);
        }
    }

    private void showErrorDialog(CharSequence message) {
        // Not cancelable, so the user can only press OK, and OK finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    public void onBack(View view) {
        finish();
    }

    public void onSort(View view) {
        // The sort menu is built anew on each call.
        onSortOption(view);
    }

    @Override
    public void onItemClick(int position, ThemeItem song) {
        // This log reads allSongs at the display position.
        Log.d("dsssss", "onItemLongClick: " + allSongs.get(position).getDescription());
        // position indexes displayedSongs, and the row's item is read from there rather than from
        // the song argument.
        if (action.equals(MainActivity.MERGE_AUDIO_ACTION)) {
            // MODE_CHECKED marks a song as selected for merging, and selectedCount tracks how many
            // are marked.
            if (displayedSongs.get(position).getStyle() != ThemeItem.MODE_CHECKED) {
                displayedSongs.get(position).setStyle(ThemeItem.MODE_CHECKED);
                selectedCount++;
                mergeButton.setVisibility(View.VISIBLE);
                mergeButton.setText(getString(R.string.count_merge, selectedCount));
            } else {
                displayedSongs.get(position).setStyle(ThemeItem.MODE_NONE);
                selectedCount--;
                // The button is hidden again once no marks are left.
                if (selectedCount == 0) {
                    mergeButton.setText(getString(R.string.count_merge, 0));
                    mergeButton.setVisibility(View.GONE);
                } else {
                    mergeButton.setVisibility(View.VISIBLE);
                    mergeButton.setText(getString(R.string.count_merge, selectedCount));
                }
            }
            if (adapter != null) {
                // A full refresh, so the changed row redraws with its new mark.
                adapter.notifyDataSetChanged();
            }
        } else {
            // Cut opens the editor; any other non-merge action opens the convert dialog.
            if (action.equals(MainActivity.CUT_AUDIO_ACTION)) {
                Intent intent = new Intent(appContext, RingdroidEditActivity.class);
                intent.putExtra(EXTRA_FILE_PATH, displayedSongs.get(position).getDescription());
                startActivity(intent);
            } else {
                showConvertDialog(displayedSongs.get(position));
            }
        }
    }

    @Override
    public void onItemLongClick(int position, ThemeItem song) {
        // A long press does exactly what a tap does.
        if (action.equals(MainActivity.MERGE_AUDIO_ACTION)) {
            if (displayedSongs.get(position).getStyle() != ThemeItem.MODE_CHECKED) {
                displayedSongs.get(position).setStyle(ThemeItem.MODE_CHECKED);
                selectedCount++;
                mergeButton.setVisibility(View.VISIBLE);
                mergeButton.setText(getString(R.string.count_merge, selectedCount));
            } else {
                displayedSongs.get(position).setStyle(ThemeItem.MODE_NONE);
                selectedCount--;
                if (selectedCount == 0) {
                    mergeButton.setText(getString(R.string.count_merge, 0));
                    mergeButton.setVisibility(View.GONE);
                } else {
                    mergeButton.setVisibility(View.VISIBLE);
                    mergeButton.setText(getString(R.string.count_merge, selectedCount));
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (action.equals(MainActivity.CUT_AUDIO_ACTION)) {
                Intent intent = new Intent(appContext, RingdroidEditActivity.class);
                Log.d("dấ", "onItemLongClick: " + displayedSongs.get(position).getDescription());
                intent.putExtra(EXTRA_FILE_PATH, displayedSongs.get(position).getDescription());
                startActivity(intent);
            } else {
                showConvertDialog(displayedSongs.get(position));
            }
        }
    }

    private void showConvertDialog(final ThemeItem item) {
        String dirs = item.getTitle();
        Log.d("asf", "showDialogSettingConvert: " + item);
        // This is the average rate in kbit/s, file size in bits divided by duration in ms.
        // Example: 4,800,000 bytes over 240,000 ms gives 160, which maps to the 128Kbps label. A
        // duration of 0 throws ArithmeticException.
        long bitRate = (long) Integer.parseInt(item.getValue()) * 8 / Integer.parseInt(item.getSubtitle());
        // The comparisons are strict, so exactly 128 maps to the 64Kbps label, and 100 also gives
        // the 64Kbps label.
        String bitRateString = bitRate > 320 ? getString(R.string.cl_320kbs) : (bitRate > 128 ? getString(R.string.cl_128kbs) : (bitRate > 64 ? getString(R.string.cl_64kbs) : getString(R.string.cl_16kbs)));
        // The song's title and tag and the computed bitrate label go to the dialog; onSetup
        // returns the user's choices.
        ConfirmDialog.show(this, dirs, new ConfirmDialog.NameInputCallback() {
            @Override
            public void onSetup(String name, String format, String quality, String dir) {
                // Only one job runs while MyService.running is set; otherwise the user is told and
                // nothing starts.
                if (MyService.running) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AudioSelectActivity.this);
                    alertDialog.setTitle(getString(R.string.thong_bao));
                    alertDialog.setMessage(getString(R.string.tien_trinh_dang_chay));
                    alertDialog.setNegativeButton(getString(R.string.alert_ok_button), null);

                    alertDialog.show();
                } else {
                    convertAudio(name, format, quality, dir, item);
                }
            }
        }, item.getTag(), bitRateString);
    }

    private void convertAudio(String name, String format, String bitrate, String dir, ThemeItem item) {
        final String outName = outputPath(this, name, format, dir);
        Log.d("avb", "mergerAudio: " + outName + "__" + name);
        // The fragment has to be added before the cut starts, because convertProgress is taken
        // from it. Outside convert_audio, convertProgress stays null and the fragment calls do
        // nothing.
        initConvertFragment();
        showConvertFragment();

        // The activity is passed twice; it implements CompletionCallback, so onComplete below
        // receives the result.
        AudioCutter mAudioCutter = new AudioCutter(this, this);

        // The duration text in ms, parsed as an int and widened to long.
        long duration = Integer.parseInt(item.getSubtitle());
        // The output is kept and reported unless onCancel sets this back to true.
        AudioCutter.deleteOnFinish = false;
        mAudioCutter.cutAudio(item.getDescription(), outName, duration, convertProgress, bitrate);
    }

    /**
     * The output file for a name, format and folder as the setup dialog names them.
     */
    static String outputPath(Context context, String name, String format, String dir) {
        // folder codes understood by MediaFiles.getFolder
        int folderId = 0;
        // Each check is separate, so the last match wins; if none matches, folderId stays 0 and is
        // still passed to MediaFiles.getFolder.
        if (dir.equals(context.getString(R.string.type_music))) {
            folderId = MediaFiles.FOLDER_MUSIC;
        }
        if (dir.equals(context.getString(R.string.type_alarm))) {
            folderId = MediaFiles.FOLDER_ALARM;
        }
        if (dir.equals(context.getString(R.string.type_notification))) {
            folderId = MediaFiles.FOLDER_NOTIFICATION;
        }
        if (dir.equals(context.getString(R.string.type_ringtone))) {
            folderId = MediaFiles.FOLDER_RINGTONE;
        }

        // A format that matches none of the three strings gives a name with no extension.
        String ft = "";
        if (format.equals(context.getString(R.string.mp3))) {
            ft = ".mp3";
        }
        if (format.equals(context.getString(R.string.wav))) {
            ft = ".wav";
        }
        if (format.equals(context.getString(R.string.aac))) {
            ft = ".aac";
        }

        final String path = MediaFiles.getFolder(context, folderId);

        // No separator is added, so the folder path is joined directly to the name. Example: the
        // alarm label, the mp3 label and "tone" give the alarm folder followed by "tone.mp3".
        return path + name + ft;
    }

    private void showConvertFragment() {
        // Does nothing outside convert mode, where no fragment was created.
        if (action.equals(MainActivity.CONVERT_AUDIO_ACTION)) {
            getSupportFragmentManager().beginTransaction().show(convertFragment).commit();
            convertFragmentHidden = false;
        }
    }

    private void hideConvertFragment() {
        if (action.equals(MainActivity.CONVERT_AUDIO_ACTION)) {
            // Removes the fragment instead of hiding it, so the next convertAudio adds a fresh one
            // through initConvertFragment.
            getSupportFragmentManager().beginTransaction().remove(convertFragment).commit();
            convertFragmentHidden = true;
        }
    }

    private void initConvertFragment() {
        Log.d("service", "initFragment: " + action);
        if (action.equals(MainActivity.CONVERT_AUDIO_ACTION)) {
            // A new fragment for each job; its progress callback is read right away, before the
            // transaction commits.
            convertFragment = new ConvertFragment();
            convertProgress = convertFragment.getProgressCallback();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layoutSelectSong, convertFragment, ConvertFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public void onCancel() {
        hideConvertFragment();
        // A static flag read by AudioCutter; convertAudio sets it back to false when the next job
        // starts.
        AudioCutter.deleteOnFinish = true;
    }

    @Override
    public void onRunInBackground() {
        Intent intent = new Intent(this, MyService.class);

        // From Android 8 the service is started with startForegroundService, the call the platform
        // requires for a service that is to run in the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // start on foreground
            Log.d("service", "startFrogrounds:r ");
            startForegroundService(intent);
        } else {
            // start on background
            Log.d("service", "startFrogrounds: u");
            startService(intent);
        }
        // Once the service is started, the progress fragment is removed from this screen.
        hideConvertFragment();
    }

    @Override
    public void onComplete(boolean saved, String filePath) {
        // On failure the progress fragment is removed and a toast is shown; on success openResult
        // takes over.
        if (saved) {
            openResult(this, filePath);
        } else {
            hideConvertFragment();
            Toast.makeText(this, getString(R.string.cover_fault), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a saved file in CuttedActivity and finishes the activity that made it.
     */
    static void openResult(final Activity activity, String filePath) {
        // Adds the new file to the media store so other apps can see it.
        MediaFiles.scanMediaFile(activity, filePath);
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any failure from here on, such as setDataSource on an unreadable path, lands in the
            // empty catch, so nothing opens and the activity stays.
            retriever.setDataSource(filePath);
            File file = new File(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // Built from the file name, the duration text, the path, a null tag and the size in
            // bytes, with no mark.
            ThemeItem themeItem = new ThemeItem(file.getName(), duration, filePath, null, String.valueOf(file.length()), ThemeItem.MODE_NONE);
            // Sticky, so CuttedActivity can still receive it after it starts.
            EventBus.getDefault().postSticky(new ItemHolder(themeItem));
            final Intent intent = new Intent(activity, CuttedActivity.class);
            intent.putExtra(CuttedActivity.URI_SONG, filePath);
            AdsManager.showInterstitial(new AdCompletionListener() {
                @Override
                public void onAdFinished(Object input, int output) {
                    activity.startActivity(intent);
                }
            });
            // finish runs as soon as showInterstitial returns, not from the listener, which starts
            // CuttedActivity later.
            activity.finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResult(Uri data) {
    }

}
