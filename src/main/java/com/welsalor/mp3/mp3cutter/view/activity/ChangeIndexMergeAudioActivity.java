/*
 * Shows a list of audio items so the user can reorder them by dragging, mark and delete some, and
 * then merge them in the displayed order into one new file. The list arrives as a sticky
 * ItemListHolder event once the activity registers with EventBus in onStart; the views must
 * already exist from onCreate, because the handler rebuilds the adapter around the event's list.
 * Selection mode is kept in allSelected together with each item's style value, and the choose-all
 * and delete buttons follow it. Starting a merge asks for a name, builds the output path, shows a
 * ConvertFragment and hands the item paths and summed durations to AudioMerger. onRunInBackground or
 * onComplete then close the screen, and onComplete also publishes the new file as a sticky
 * ItemHolder.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.AudioMerger;
import com.welsalor.mp3.mp3cutter.model.CompletionCallback;
import com.welsalor.mp3.mp3cutter.model.ProgressCallback;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemListHolder;
import com.welsalor.mp3.mp3cutter.service.MyService;
import com.welsalor.mp3.mp3cutter.view.adapter.SongAdapter;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;
import com.welsalor.mp3.mp3cutter.view.dialog.ConfirmDialog;
import com.welsalor.mp3.mp3cutter.view.fragment.ConvertFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangeIndexMergeAudioActivity extends MyBaseActivityWithAds implements View.OnClickListener, CompletionCallback, SongAdapter.SongActionListener, ConvertFragment.MergeOptionsListener {

    private RecyclerView recyclerView;
    private Button startButton;
    private ImageView backButton;
    private ArrayList<ThemeItem> audioItems;
    private SongAdapter adapter;
    private ImageView chooseAllButton;
    /**
     * True while selection mode is on; the choose-all icon, the delete button's visibility and
     * whether item taps do anything all follow this flag.
     */
    private boolean allSelected = false;
    private ImageView deleteButton;
    private Fragment fragment;
    /**
     * Null until addFragment takes it from a new ConvertFragment; it is passed unchanged to
     * AudioMerger.mergeAudio.
     */
    ProgressCallback mergeProgress;
    /**
     * While true, onBackPressed does nothing, so the user cannot leave while the merge fragment is
     * on screen.
     */
    boolean fragmentVisible = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here delivers any pending sticky ItemListHolder at once, so the list can
        // reach onAudioListEvent only after onCreate has looked up the views.
        EventBus.getDefault().register(this);
    }


    /**
     * Rows can be dragged up or down to change the merge order.
     */
    ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int draggedIndex = viewHolder.getAdapterPosition();
            int targetIndex = target.getAdapterPosition();
            // Moves the item so audioItems stays in the same order as the rows; for example,
            // [A,B,C] dragged from 0 to 2 becomes [B,C] after the remove and [B,C,A] after the
            // insert. This order is the order later used for the merge inputs.
            ThemeItem draggedItem = audioItems.remove(draggedIndex);
            audioItems.add(targetIndex, draggedItem);
            adapter.notifyItemMoved(draggedIndex, targetIndex);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it touches views; it replaces both the list and the adapter
     * that initViews created.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAudioListEvent(final ItemListHolder event) {

        if (event != null) {
            audioItems = event.getItems();
            adapter = new SongAdapter(getApplicationContext(), audioItems, true);
            adapter.setListener(this);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            // The start button label is formatted with the item count and refreshed whenever the
            // count changes.
            startButton.setText(getString(R.string.bat_dau, audioItems.size()));
            // Removing the sticky event stops a later onStart registration from redelivering it,
            // which would reset the list and undo any reordering or deletions.
            EventBus.getDefault().removeStickyEvent(event);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_index_merge_audio);
        initViews();


    }

    private void initViews() {
        backButton = findViewById(R.id.btnBackChangeIndex);
        deleteButton = findViewById(R.id.btnDeleteChangeIndex);
        recyclerView = findViewById(R.id.rcvChangeIndex);
        chooseAllButton = findViewById(R.id.btnChooseAll);
        startButton = findViewById(R.id.btnStartChangeIndex);
        // The list starts empty until the sticky event arrives, so the button first shows a count
        // of 0.
        audioItems = new ArrayList<>();
        if (adapter == null) {

            adapter = new SongAdapter(getApplicationContext(), audioItems, true);
            adapter.setListener(this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        chooseAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        startButton.setText(getString(R.string.bat_dau, audioItems.size()));
        // When a touch ends, all rows are rebound so their contents match their positions after a
        // drag; returning false leaves the touch to the recycler view's own handling.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });


        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackChangeIndex:
                onBackPressed();
                break;
            case R.id.btnChooseAll:
                // Toggles selection mode: turning it off sets every style to MODE_NONE and hides
                // delete; turning it on sets every style to MODE_UNCHECKED and shows delete.
                if (allSelected) {
                    for (ThemeItem item : audioItems) {
                        item.setStyle(ThemeItem.MODE_NONE);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    chooseAllButton.setImageResource(R.drawable.ic_chon_xoa);
                    deleteButton.setVisibility(View.GONE);
                    allSelected = false;


                } else {
                    for (ThemeItem item : audioItems) {
                        item.setStyle(ThemeItem.MODE_UNCHECKED);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    chooseAllButton.setImageResource(R.drawable.ic_bo_chon);
                    deleteButton.setVisibility(View.VISIBLE);
                    allSelected = true;
                }
                break;
            case R.id.btnDeleteChangeIndex:
                // Collects the checked items first, so the list is not changed
                // while it is being iterated and nothing is removed before the user confirms.
                ArrayList<ThemeItem> itemsToRemove = new ArrayList<>();
                for (ThemeItem item : audioItems) {
                    if (item.getStyleIndex() == ThemeItem.MODE_CHECKED) {
                        itemsToRemove.add(item);
                    }
                }
                if (itemsToRemove.size() > 0) {
                    ConfirmDialog.show(this, getString(R.string.xoa_video, itemsToRemove.size()), getString(R.string.btn_co), getString(R.string.btn_khong), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            // Removes by object rather than by index, so earlier removals shifting
                            // positions do not change which items go.
                            for (int i = 0; i < itemsToRemove.size(); i++) {

                                audioItems.remove(itemsToRemove.get(i));
                            }

                            // After deleting, leaves selection mode the same way the choose-all
                            // toggle does, and updates the count on the start button.
                            for (ThemeItem item : audioItems) {
                                item.setStyle(ThemeItem.MODE_NONE);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            chooseAllButton.setImageResource(R.drawable.ic_chon_xoa);
                            deleteButton.setVisibility(View.GONE);
                            allSelected = false;
                            startButton.setText(getString(R.string.bat_dau, audioItems.size()));

                        }

                        @Override
                        public void onCancel() {


                        }
                    }, false);


                } else {
                    // With nothing marked, pressing delete only leaves selection mode, without
                    // asking.
                    for (ThemeItem item : audioItems) {
                        item.setStyle(ThemeItem.MODE_NONE);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    chooseAllButton.setImageResource(R.drawable.ic_chon_xoa);
                    deleteButton.setVisibility(View.GONE);
                    allSelected = false;
                    startButton.setText(getString(R.string.bat_dau, audioItems.size()));


                }
                break;
            case R.id.btnStartChangeIndex:
                // A merge needs at least two items; confirming the dialog leaves the screen, and
                // cancelling keeps the user here.
                if (audioItems.size() < 2) {
                    ConfirmDialog.show(this, getString(R.string.so_luong_file_nhac_thieu), getString(R.string.btn_co), getString(R.string.btn_khong), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            onBackPressed();
                        }

                        @Override
                        public void onCancel() {


                        }
                    }, false);

                } else {
                    showMergeNameDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, ThemeItem item) {
        // Taps act only in selection mode, switching the tapped item between checked and none.
        if (allSelected) {
            if (audioItems.get(position).getStyle() != ThemeItem.MODE_CHECKED) {
                audioItems.get(position).setStyle(ThemeItem.MODE_CHECKED);
            } else {
                audioItems.get(position).setStyle(ThemeItem.MODE_NONE);

            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemLongClick(int position, ThemeItem item) {
        // A long press enters selection mode by giving every item MODE_UNCHECKED and showing
        // delete, then toggles the pressed item between checked and unchecked.
        for (ThemeItem item1 : audioItems) {
            item1.setStyle(ThemeItem.MODE_UNCHECKED);
        }

        chooseAllButton.setImageResource(R.drawable.ic_bo_chon);
        deleteButton.setVisibility(View.VISIBLE);
        allSelected = true;


        if (audioItems.get(position).getStyle() != ThemeItem.MODE_CHECKED) {
            audioItems.get(position).setStyle(ThemeItem.MODE_CHECKED);
        } else {
            audioItems.get(position).setStyle(ThemeItem.MODE_UNCHECKED);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }


    }

    private void showMergeNameDialog() {
        String defaultName;
        // The suggested name is the first item's title, an underscore, and a timestamp in the form
        // yyyyMMdd-HHmmss.
        String name = audioItems.get(0).getTitle();
        String sdf = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        defaultName = name + "_" + sdf;

        ConfirmDialog.show(this, defaultName, new ConfirmDialog.NameInputCallback() {
            @Override
            public void onSetup(String songName, String extension, String tag, String typeToSave) {
                // If MyService.running is set, the user only sees a notice and no second merge is
                // started.
                if (MyService.running) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeIndexMergeAudioActivity.this);
                    builder.setTitle(getString(R.string.thong_bao));
                    builder.setMessage(getString(R.string.tien_trinh_dang_chay));
                    builder.setNegativeButton(getString(R.string.alert_ok_button), null);
                    builder.show();
                } else {
                    mergeAudio(songName, extension, tag, typeToSave);
                }
            }
        }, null, null);

    }



    private void mergeAudio(String songName, String extension, String tag, String typeToSave) {


        // Each assignment replaces flag only when its type name matches, so a name that matches
        // none leaves 0. The result chooses the output folder through MediaFiles.getFolder.
        int flag = 0;
        flag = typeToSave.equals(getString(R.string.type_music)) ? MediaFiles.FOLDER_MUSIC : flag;
        flag = typeToSave.equals(getString(R.string.type_alarm)) ? MediaFiles.FOLDER_ALARM : flag;
        flag = typeToSave.equals(getString(R.string.type_notification)) ? MediaFiles.FOLDER_NOTIFICATION : flag;
        flag = typeToSave.equals(getString(R.string.type_ringtone)) ? MediaFiles.FOLDER_RINGTONE : flag;

        // The chosen format name maps to a file suffix; a name that matches none gives no suffix
        // at all.
        String extend = extension.equals(getString(R.string.mp3)) ? ".mp3" : "";
        extend = extension.equals(getString(R.string.wav)) ? ".wav" : extend;
        extend = extension.equals(getString(R.string.aac)) ? ".aac" : extend;
        //lưu voi đuôi và thư mục được xác định trong getFolder
        String path = (MediaFiles.getFolder(this, flag)) + songName + extend;
        Log.d("avb", "mergerAudio: " + path);

        // The fragment is created first so that mergeProgress holds this merge's progress callback
        // before it is passed to AudioMerger.
        addFragment();
        showFragment();
        AudioMerger merger = new AudioMerger(this, this);
        ArrayList<String> inputFiles = new ArrayList<>();
        long totalDuration = 0;
        // Each input path comes from the item's description, in the list's current order.
        // Subtitles are summed as durations and null or empty ones are skipped; for example,
        // "1000" and "2500" give 3500. A non-numeric subtitle makes parseInt throw.
        for (int i = 0; i < audioItems.size(); i++) {
            inputFiles.add( audioItems.get(i).getDescription());
            if(audioItems.get(i).getSubtitle()!=null&&!audioItems.get(i).getSubtitle().isEmpty()){
                totalDuration+=Integer.parseInt(audioItems.get(i).getSubtitle());
                Log.d("####90","mergerAudio: "+totalDuration );

            }
        }
        // The static flag is set to false for this merge; onCancel sets it back to true.
        AudioMerger.deleteOnFinish=false;
        merger.mergeAudio(inputFiles, path,totalDuration,mergeProgress,tag);



    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the merge fragment is visible; otherwise the default behaviour
        // closes the activity.
        if (!fragmentVisible) super.onBackPressed();
    }

    private void showFragment() {
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
        fragmentVisible = true;
    }

    private void hideFragment() {
        // The fragment is removed rather than hidden, so each merge creates a new one in
        // addFragment.
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        fragmentVisible = false;
    }

    private void addFragment() {
        this.fragment = new ConvertFragment();
        // The progress callback is read from the new instance before the add transaction is
        // committed.
        this.mergeProgress = ((ConvertFragment) fragment).getProgressCallback();
        getSupportFragmentManager().beginTransaction().add(R.id.changeIndexFile, fragment, ConvertFragment.class.getName()).commit();
    }

    /**
     * Removes the merge fragment, which makes back work again, and sets the static deleteOnFinish
     * flag back to true.
     */
    @Override
    public void onCancel() {
        hideFragment();
        AudioMerger.deleteOnFinish=true;

    }

    /**
     * Starts MyService, using startForegroundService from Android O onward, where that call is
     * needed to start a service from the background. It then removes the fragment; because
     * fragmentVisible is now false, the following onBackPressed closes the activity.
     */
    @Override
    public void onRunInBackground() {
        //start service
        Intent intentService= new Intent(this, MyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startForegroundService(intentService);
        } else {

            startService(intentService);
        }

        hideFragment();
        onBackPressed();


    }

    @Override
    public void onResult(final Uri uri) {


    }

    @Override
    public void onComplete(boolean success, final String path) {
        // On success the new file opens in CuttedActivity, as a converted one does.
        if (success) {
            AudioSelectActivity.openResult(this, path);
        } else {
            // On failure the fragment is removed so back works again, and a short toast is shown.
            hideFragment();
            Toast.makeText(this, getString(R.string.ghep_am_thanh_loi), Toast.LENGTH_SHORT).show();
        }
    }
}
