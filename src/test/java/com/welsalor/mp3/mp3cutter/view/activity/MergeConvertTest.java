/*
 * Tests merging and converting from the home screen. It covers marking songs in the picker,
 * reordering and removing rows on the order screen, and the shared setup dialog. It also checks
 * what a run leaves behind: the output's length, format, leading silence and folder, the player
 * opened on it, the hand-off to MyService with its notification, cancelling, name and busy checks,
 * and a failed encode. ffmpeg runs on real files, so several steps poll with TestMedia.waitFor
 * instead of asserting at once. A StatusRecorder on the default EventBus collects the success
 * flags posted during a run.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.TestMedia;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.event.StatusMessage;
import com.welsalor.mp3.mp3cutter.service.MyService;
import com.welsalor.mp3.mp3cutter.view.fragment.ConvertFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class MergeConvertTest {
    /**
     * Positions passed to TestMedia.setup for the format, quality and folder spinners. AAC and
     * KBPS_128 share the value 2 because they index different lists.
     */
    private static final int MP3 = 0, WAV = 1, AAC = 2, KBPS_128 = 2, RINGTONE = 0, MUSIC = 3;

    @Before
    public void deviceHasATuneAndASilence() throws Exception {
        TestMedia.newDevice();
        // Lengths of 3 and 4 seconds add up to the 7000 ms the merge expects. The silent second
        // song is what lets the merge test detect the new order by silence at the start.
        TestMedia.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.makeSong("a_tune.mp3", 3, 440), TestMedia.makeSong("b_silence.mp3", 4, 0));
    }

    /** The song list that a home screen button opens. */
    private AudioSelectActivity openList(int button) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // The picker is built from the intent the button's click recorded, since Robolectric
        // starts nothing by itself.
        return Robolectric.buildActivity(AudioSelectActivity.class, TestMedia.started(main, AudioSelectActivity.class)).setup().get();
    }

    /** Both songs marked in Merge, and the order screen opened. */
    private ChangeIndexMergeAudioActivity openOrder() throws Exception {
        AudioSelectActivity list = openList(R.id.btnMerge);
        RecyclerView songs = list.findViewById(R.id.recycler_view);
        Button merge = list.findViewById(R.id.btnMergeSelectAudio);
        TestMedia.row(songs, 0).itemView.performClick();
        // After one mark the button text already carries the count 1.
        assertEquals(list.getString(R.string.count_merge, 1), merge.getText().toString());
        merge.performClick();
        // With a single mark, merge refuses with a toast and opens nothing. Only the second mark
        // lets the click below start the order screen.
        assertEquals(list.getString(R.string.chon_2_ban_nhac), ShadowToast.getTextOfLatestToast());
        TestMedia.row(songs, 1).itemView.performClick();
        merge.performClick();
        return Robolectric.buildActivity(ChangeIndexMergeAudioActivity.class,
                TestMedia.started(list, ChangeIndexMergeAudioActivity.class)).setup().get();
    }

    /** A tapped song in Convert: its setup dialog. */
    private Dialog convertSetup(AudioSelectActivity list) {
        // In Convert mode a tap on a row opens the setup dialog, which is read back as the latest
        // dialog.
        TestMedia.row(list.findViewById(R.id.recycler_view), 0).itemView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Converting a song long enough for ffmpeg to be still at work when the user acts. */
    private AudioSelectActivity convertingALongSong(String name) throws Exception {
        // Added to the media store before the picker opens, so the list loads it together with the
        // other two songs.
        TestMedia.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TestMedia.makeSong("long.mp3", 300, 440));
        AudioSelectActivity list = openList(R.id.btnConvert);
        TestMedia.setup(convertSetup(list), name, MP3, KBPS_128, MUSIC);
        return list;
    }

    private File output(Context context, int folder, String name) {
        // Where a result of that name should be written in the app folder chosen by the folder
        // constant.
        return new File(MediaFiles.getFolder(context, folder), name);
    }

    @Test
    public void mergeJoinsTheSongsInTheShownOrder() throws Exception {
        ChangeIndexMergeAudioActivity order = openOrder();
        RecyclerView rows = order.findViewById(R.id.rcvChangeIndex);
        // Calls the drag helper's onMove directly, as dragging row 0 onto row 1 would, so the
        // silent song moves to the front.
        order.touchCallback.onMove(rows, TestMedia.row(rows, 0), TestMedia.row(rows, 1));
        order.findViewById(R.id.btnStartChangeIndex).performClick();
        // Start shows the setup dialog, and it is filled with the name merged, MP3, 128Kbps and
        // the music folder.
        TestMedia.setup(ShadowDialog.getLatestDialog(), "merged", MP3, KBPS_128, MUSIC);

        // The finished job opens CuttedActivity and passes the output path in URI_SONG.
        Intent played = TestMedia.started(order, CuttedActivity.class);
        File merged = output(order, MediaFiles.FOLDER_MUSIC, "merged.mp3");
        assertEquals(merged.getPath(), played.getStringExtra("URI_SONG"));
        // 3 s plus 4 s gives 7000 ms, accepted within 150 ms.
        assertEquals(7000, TestMedia.probeMs(merged), 150);
        // Silence for the first 3.5 s holds only if the 4 s silent song now leads, which shows the
        // reorder reached the merge.
        assertTrue(TestMedia.silentAtStart(merged, 3.5));
        // The progress text must have moved past its starting 0%.
        assertNotEquals("0%", ((TextView) order.findViewById(R.id.tvProgressFr)).getText().toString());
    }

    @Test
    public void marksOutlastASearchAndItsClearing() throws Exception {
        AudioSelectActivity list = openList(R.id.btnMerge);
        RecyclerView songs = list.findViewById(R.id.recycler_view);
        TestMedia.row(songs, 0).itemView.performClick();
        TestMedia.row(songs, 1).itemView.performClick();
        EditText search = list.findViewById(R.id.edtSearch);
        // The filter "b" hides a_tune.mp3. Searching, clearing and searching again must keep both
        // marks, so both songs still go to the order screen.
        search.setText("b");
        search.setText("");
        search.setText("b");
        list.findViewById(R.id.btnMergeSelectAudio).performClick();
        ChangeIndexMergeAudioActivity order = Robolectric.buildActivity(ChangeIndexMergeAudioActivity.class,
                TestMedia.started(list, ChangeIndexMergeAudioActivity.class)).setup().get();
        // Both marked songs arrive on the order screen even though only one was visible when merge
        // was pressed.
        assertEquals(2, ((RecyclerView) order.findViewById(R.id.rcvChangeIndex)).getAdapter().getItemCount());
    }

    @Test
    public void markedRowsGoAfterConfirmingAndOneLeftCannotMerge() throws Exception {
        ChangeIndexMergeAudioActivity order = openOrder();
        RecyclerView rows = order.findViewById(R.id.rcvChangeIndex);
        order.findViewById(R.id.btnChooseAll).performClick();
        TestMedia.row(rows, 0).itemView.performClick();
        // Rows go only after the yes button of the confirm dialog is pressed.
        order.findViewById(R.id.btnDeleteChangeIndex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        // With one row left, the start button is relabelled with the count 1.
        assertEquals(order.getString(R.string.bat_dau, 1), ((TextView) order.findViewById(R.id.btnStartChangeIndex)).getText().toString());
        order.findViewById(R.id.btnStartChangeIndex).performClick();
        // Starting with one song shows the too-few-songs message instead of the setup dialog.
        assertEquals(order.getString(R.string.so_luong_file_nhac_thieu),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageConfirmDeleteIm)).getText().toString());
    }

    @Test
    public void convertWritesTheChosenFormatIntoTheChosenFolder() throws Exception {
        AudioSelectActivity list = openList(R.id.btnConvert);
        Dialog setup = convertSetup(list);
        // The dialog opens with MP3 and 128Kbps already selected.
        assertEquals("MP3", ((Spinner) setup.findViewById(R.id.spnDinhDang)).getSelectedItem());
        assertEquals("128Kbps", ((Spinner) setup.findViewById(R.id.spnChatLuongMerge)).getSelectedItem());
        // WAV into the ringtone folder, so the result is converted.wav in that folder.
        TestMedia.setup(setup, "converted", WAV, KBPS_128, RINGTONE);

        Intent played = TestMedia.started(list, CuttedActivity.class);
        File converted = output(list, MediaFiles.FOLDER_RINGTONE, "converted.wav");
        assertEquals(converted.getPath(), played.getStringExtra("URI_SONG"));
        // The written content is checked as well, through TestMedia.formatOf, not just the
        // extension.
        assertEquals("wav", TestMedia.formatOf(converted));
    }

    @Test
    public void runInBackgroundHandsOnToTheServiceWhoseNotificationOpensTheResult() throws Exception {
        AudioSelectActivity list = convertingALongSong("background");
        // The background button only exists once the conversion view is up, hence the wait. Its
        // click hands the job over through startService, which Robolectric only records, so the
        // service is built by hand from that intent.
        TestMedia.<View>waitFor(() -> list.findViewById(R.id.btnRunBG)).performClick();
        Intent start = shadowOf(list).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        // startCommand is given flags 0 and start id 1.
        MyService service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1).get();
        // This static flag is the one the busy check in failurePaths reads.
        assertTrue(MyService.running);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        NotificationManager manager = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification id 10, the completion notice. It must carry the popup message and
        // sit on a channel whose importance is not none.
        Notification done = TestMedia.waitFor(() -> shadowOf(manager).getNotification(10));
        assertEquals(list.getString(R.string.mesage_notifi_popup), done.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(done.getChannelId()).getImportance());
        // Tapping the notice opens CuttedActivity on background.mp3 in the music folder.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(CuttedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(output(list, MediaFiles.FOLDER_MUSIC, "background.mp3").getPath(), open.getStringExtra("URI_SONG"));
        // The flag falls back to false once the job has ended.
        assertFalse(MyService.running);
        // The controller is not driven past startCommand, so onDestroy is called directly.
        service.onDestroy();
    }

    @Test
    public void failurePaths() throws Exception {
        AudioSelectActivity list = openList(R.id.btnConvert);

        // AAC: an .aac file of AAC
        TestMedia.setup(convertSetup(list), "aac", AAC, KBPS_128, MUSIC);
        // The file is probed only after the player has been started for it.
        TestMedia.started(list, CuttedActivity.class);
        assertEquals("aac", TestMedia.formatOf(output(list, MediaFiles.FOLDER_MUSIC, "aac.aac")));

        // a special character in the name: the dialog's toast, nothing else
        list = openList(R.id.btnConvert);
        Dialog setup = convertSetup(list);
        // The same dialog stays open after the rejection and is reused below for the busy check.
        TestMedia.setup(setup, "a*b", MP3, KBPS_128, MUSIC);
        assertEquals(list.getString(R.string.ky_tu_dac_biet), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isShowing());
        assertNull(list.getSupportFragmentManager().findFragmentByTag(ConvertFragment.class.getName()));

        // while the service runs, a second job gets its notice
        MyService.running = true;
        TestMedia.setup(setup, "second", MP3, KBPS_128, MUSIC);
        assertEquals(list.getString(R.string.tien_trinh_dang_chay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        MyService.running = false;

        // Cancel: the progress goes, and the result is discarded
        list = convertingALongSong("cancelled");
        // An effectively final copy for the lambda, since list is reassigned.
        AudioSelectActivity converting = list;
        TestMedia.<View>waitFor(() -> converting.findViewById(R.id.btnCancelFm)).performClick();
        File cancelled = output(list, MediaFiles.FOLDER_MUSIC, "cancelled.mp3");
        boolean[] written = {false};
        // The array lets the lambda remember, across polls, that the file appeared once. The wait
        // ends only after it existed and then vanished, so a file that was never written cannot
        // pass.
        TestMedia.waitFor(() -> (written[0] |= cancelled.exists()) && !cancelled.exists());
        assertNull(list.getSupportFragmentManager().findFragmentByTag(ConvertFragment.class.getName()));

        // a failed run says so, and reports no success on the bus
        File broken = TestMedia.makeSong("c_broken.mp3", 2, 440);
        TestMedia.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, broken);
        // Registered as a song first, then replaced with 20000 zero bytes that hold no audio, so
        // the conversion has to fail.
        Files.write(broken.toPath(), new byte[20000]);
        StatusRecorder statuses = new StatusRecorder();
        // Registered before the failing run, so only statuses posted from here on are collected.
        EventBus.getDefault().register(statuses);
        AudioSelectActivity failing = openList(R.id.btnConvert);
        TestMedia.setup(convertSetup(failing), "failed", MP3, KBPS_128, MUSIC);
        String fault = failing.getString(R.string.cover_fault);
        TestMedia.waitFor(() -> fault.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one status is posted, and it reports failure.
        assertEquals(Collections.singletonList(false), statuses.results);
    }

    /** What AudioCutter reports on the bus, where MyService listens. */
    public static class StatusRecorder {
        final List<Boolean> results = new ArrayList<>();

        @Subscribe
        public void onStatus(StatusMessage message) {
            results.add(message.isSuccess());
        }
    }
}
