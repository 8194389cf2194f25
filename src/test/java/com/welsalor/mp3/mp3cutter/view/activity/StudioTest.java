/*
 * Tests the studio screen, which lists files saved in the app's music, ringtone and video folders.
 * It covers their order, empty pages, and the row menus for playing, deleting, setting default
 * sounds, trimming and sharing. It also covers the audio and video players opened from a row.
 * Setup writes two generated songs with different modification times and one clip, then registers
 * them. Lists fill after the screen opens, so a helper polls until a list holds the expected
 * number of rows. Playback timing moves forward by idling the main looper for set durations, and
 * system results are read back through Robolectric shadows.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.TestMedia;
import com.welsalor.mp3.mp3cutter.files.MediaFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    /**
     * Positions in a row's more menu, as TestMedia.pickFromMenu takes them.
     */
    private static final int PLAY = 0, DELETE = 1, RINGTONE = 2, ALARM = 4;
    private File older, newer, video;

    @Before
    public void appFoldersHoldTwoSongsAndAVideo() throws Exception {
        TestMedia.newDevice();
        Context context = RuntimeEnvironment.getApplication();
        // Each folder is requested before files are written under its directory constant. The
        // returned paths are not kept.
        MediaFiles.getFolder(context, MediaFiles.FOLDER_MUSIC);
        MediaFiles.getFolder(context, MediaFiles.FOLDER_RINGTONE);
        MediaFiles.getFolder(context, MediaFiles.FOLDER_VIDEO);
        older = TestMedia.makeSong(MediaFiles.RINGTONE_DIR + "older.mp3", 2, 440);
        // Moved back a minute so older.mp3 sorts after newer.mp3 in the newest-first list, even on
        // a coarse file clock.
        older.setLastModified(older.lastModified() - 60000);
        // 12 s long, so the 5 s skip and the half-bar seek in the player test land well inside the
        // song.
        newer = TestMedia.makeSong(MediaFiles.MUSIC_DIR + "newer.mp3", 12, 660);
        video = TestMedia.makeVideo(MediaFiles.VIDEO_EDITOR_DIR + "clip.mp4", 3);
        TestMedia.register(older);
        TestMedia.register(newer);
        TestMedia.register(video);
    }

    private MyStudioActivity openStudio() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyStudio).performClick();
        return Robolectric.buildActivity(MyStudioActivity.class, TestMedia.started(main, MyStudioActivity.class)).setup().get();
    }

    /** The list once it holds that many rows. */
    private RecyclerView list(MyStudioActivity studio, int id, int rows) throws Exception {
        // Returns null, which means keep waiting, until the view exists and its adapter holds
        // exactly rows items.
        return TestMedia.waitFor(() -> {
            RecyclerView list = studio.findViewById(id);
            return list != null && list.getAdapter().getItemCount() == rows ? list : null;
        });
    }

    private ActivityController<CuttedActivity> openPlayer(MyStudioActivity studio, int position) throws Exception {
        // Rows are newest first, so position 0 is newer.mp3 and position 1 is older.mp3.
        TestMedia.row(list(studio, R.id.rcvmusichis, 2), position).itemView.performClick();
        return Robolectric.buildActivity(CuttedActivity.class, TestMedia.started(studio, CuttedActivity.class)).setup();
    }

    private void wait(int ms) {
        // Moves the paused main looper's clock forward by ms and runs whatever falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(CuttedActivity player, int button) {
        player.findViewById(button).performClick();
        // Idles after each click, so posted player and UI updates land before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(RecyclerView list, int position) {
        return ((TextView) TestMedia.row(list, position).itemView.findViewById(R.id.song_name)).getText().toString();
    }

    @Test
    public void studioListsTheAppFoldersNewestFirstAndATapPlays() throws Exception {
        MyStudioActivity studio = openStudio();
        RecyclerView audio = list(studio, R.id.rcvmusichis, 2);
        assertEquals("newer.mp3", title(audio, 0));
        assertEquals("older.mp3", title(audio, 1));
        CuttedActivity player = openPlayer(studio, 1).get();
        assertEquals("older.mp3", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());

        studio.findViewById(R.id.btnVideoLibrary).performClick();
        RecyclerView videos = list(studio, R.id.rcvvideohis, 1);
        TestMedia.row(videos, 0).itemView.performClick();
        ActivityController<ActivityPlayVideo> screen = Robolectric.buildActivity(ActivityPlayVideo.class,
                TestMedia.started(studio, ActivityPlayVideo.class)).setup();
        ActivityPlayVideo playing = screen.get();
        // The activity's videoPath field is compared with the clip's path.
        assertEquals(video.getPath(), playing.videoPath);

        // to the background and back: one surface callback prepares the new player
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(playing.videoView).getFakeSurfaceHolder();
        screen.pause().stop();
        // The loop runs over a copy, so a callback that changes the holder's list cannot disturb
        // it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceDestroyed(surface);
        }
        screen.start().resume();
        // More than one callback would mean that each return to the screen adds another one.
        assertEquals(1, surface.getCallbacks().size());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void aWideVideoStaysWithinALandscapeScreen() throws Exception {
        video.delete();
        File wide = new File(video.getParentFile(), "wide.mp4");
        // The default clip is deleted and replaced by a 500 by 240 clip from ffmpeg's test source,
        // which is the only row.
        TestMedia.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=500x240:rate=25:duration=2",
                "-c:v", "mpeg4", "-q:v", "2", wide.getPath());
        TestMedia.register(wide);
        MyStudioActivity studio = openStudio();
        studio.findViewById(R.id.btnVideoLibrary).performClick();
        TestMedia.row(list(studio, R.id.rcvvideohis, 1), 0).itemView.performClick();
        ActivityPlayVideo playing = Robolectric.buildActivity(ActivityPlayVideo.class,
                TestMedia.started(studio, ActivityPlayVideo.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The laid-out width must fit the 800dp-wide landscape screen set in the qualifiers.
        assertTrue(playing.videoView.getLayoutParams().width <= 800);
    }

    @Test
    public void emptyPagesSayTheyAreEmpty() throws Exception {
        // All three files are gone before the studio opens, so both pages load empty and must show
        // their labels.
        older.delete();
        newer.delete();
        video.delete();
        MyStudioActivity studio = openStudio();
        TestMedia.waitFor(() -> studio.findViewById(R.id.tvAudioEmpty).getVisibility() == View.VISIBLE
                && studio.findViewById(R.id.tvVideoEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioMenuDeletesAfterConfirmingAndSetsTheDefaultSounds() throws Exception {
        MyStudioActivity studio = openStudio();
        RecyclerView audio = list(studio, R.id.rcvmusichis, 2);
        View more = TestMedia.row(audio, 1).itemView.findViewById(R.id.btnMore);
        // Alarm on row 1, older.mp3, stores that file's URI as the default alarm.
        TestMedia.pickFromMenu(more, ALARM);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(studio, RingtoneManager.TYPE_ALARM);
        assertEquals(Uri.fromFile(older), alarm);

        TestMedia.pickFromMenu(TestMedia.row(audio, 0).itemView.findViewById(R.id.btnMore), DELETE);
        // Deleting newer.mp3 at row 0 waits for the confirm dialog. After that the file is gone,
        // the adapter drops its row and older.mp3 moves up.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        assertFalse(newer.exists());
        assertEquals(1, audio.getAdapter().getItemCount());
        assertEquals("older.mp3", title(audio, 0));
    }

    @Test
    public void playerPlaysPausesSkipsSharesSetsAndGoesHome() throws Exception {
        ActivityController<CuttedActivity> screen = openPlayer(openStudio(), 0);
        CuttedActivity player = screen.get();
        // Reads the player's mediaPlayer field, so playback state is checked on the real
        // MediaPlayer shadow.
        MediaPlayer media = TestMedia.field(player, "mediaPlayer");
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertTrue(media.isPlaying());
        click(player, R.id.btnNext);
        // Next moves 5 s ahead. The seek bar is given a wider 600 ms margin than the player's 300
        // ms.
        assertEquals(5000, media.getCurrentPosition(), 300);
        assertEquals(5000, seekBar.getProgress(), 600);
        click(player, R.id.btnPre);
        // From 5000 ms, the previous button lands back at 0.
        assertEquals(0, media.getCurrentPosition(), 300);
        click(player, R.id.btnPlay);
        assertFalse(media.isPlaying());
        click(player, R.id.btnPlay);
        assertTrue(media.isPlaying());

        // A touch at the middle of the bar seeks there: about 6000 ms on the 12 s song, so above
        // 3000. The player then matches the bar within 300 ms.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seekBar.getProgress(), media.getCurrentPosition(), 300);
        assertTrue(seekBar.getProgress() > 3000);

        // leaving the app pauses, timer and all; play goes on from there
        screen.pause();
        int left = seekBar.getProgress();
        wait(1000);
        assertFalse(media.isPlaying());
        // While paused, a second of looper time neither moves the bar nor restarts playback.
        assertEquals(left, seekBar.getProgress());
        screen.resume();
        click(player, R.id.btnPlay);
        // Resume alone does not restart playback. Pressing play does.
        assertTrue(media.isPlaying());
        // a seek while paused plays on, and the bar moves with it
        click(player, R.id.btnPlay);
        // Paused first, then a touch a quarter of the way in, about 3 s. Playback resumes, and
        // after a second of looper time the bar must have advanced at least 750 ms.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 4f, seekBar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(media.isPlaying());
        int sought = seekBar.getProgress();
        wait(1000);
        assertTrue(seekBar.getProgress() >= sought + 750);

        // Each Set as row is paired with the RingtoneManager type it must write. All three must
        // point at newer.mp3, the song opened at position 0.
        int[][] choices = {{R.id.layoutNhacChuongDilaogSetAs, RingtoneManager.TYPE_RINGTONE},
                {R.id.layoutBaoTNDilaogSetAs, RingtoneManager.TYPE_NOTIFICATION},
                {R.id.layoutBaoThucDilaogSetAs, RingtoneManager.TYPE_ALARM}};
        for (int[] choice : choices) {
            player.findViewById(R.id.btnSetAs).performClick();
            ShadowDialog.getLatestDialog().findViewById(choice[0]).performClick();
            assertEquals(Uri.fromFile(newer), RingtoneManager.getActualDefaultRingtoneUri(player, choice[1]));
        }

        player.findViewById(R.id.btnSharePlay).performClick();
        // The share intent is taken from the chooser as TestMedia.chosen returns it. Its
        // EXTRA_STREAM list starts with the song's file URI.
        assertEquals(Uri.fromFile(newer), TestMedia.chosen(player).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        player.findViewById(R.id.btnHomePlay).performClick();
        TestMedia.started(player, MainActivity.class);
        assertTrue(player.isFinishing());
        screen.pause().stop().destroy();
        // Home starts the main screen and finishes the player. Destroying the activity must leave
        // the MediaPlayer in END, the state reached after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
    }

    @Test
    public void withoutTheWriteSettingsGrantTheGrantComesFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied through app ops before the studio opens, so setting a ringtone
        // asks for the grant first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        MyStudioActivity studio = openStudio();
        RecyclerView audio = list(studio, R.id.rcvmusichis, 2);
        TestMedia.pickFromMenu(TestMedia.row(audio, 0).itemView.findViewById(R.id.btnMore), RINGTONE);
        AlertDialog grant = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(studio.getString(R.string.write_setting_text), shadowOf(grant).getMessage().toString());
        grant.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = TestMedia.startedWith(studio, intent -> Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction()));
        // The positive button opens the manage-write-settings screen, and no ringtone is written
        // yet.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(studio, RingtoneManager.TYPE_RINGTONE));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(studio).receiveResult(settings, Activity.RESULT_OK, null);
        // Allowing the op and then delivering that screen's result completes the pending ringtone
        // set with newer.mp3.
        assertEquals(Uri.fromFile(newer), RingtoneManager.getActualDefaultRingtoneUri(studio, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFailedDeleteSaysSoAndKeepsTheRow() throws Exception {
        MyStudioActivity studio = openStudio();
        RecyclerView audio = list(studio, R.id.rcvmusichis, 2);
        // The file is deleted behind the list's back, so the menu's delete fails. Its toast
        // appears and the row stays.
        newer.delete();
        TestMedia.pickFromMenu(TestMedia.row(audio, 0).itemView.findViewById(R.id.btnMore), DELETE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        assertEquals(studio.getString(R.string.xoa_file_that_bai), ShadowToast.getTextOfLatestToast());
        assertEquals(2, audio.getAdapter().getItemCount());
    }

    @Test
    public void aVideoNoPlayerOpensIsKeptWithItsMetadataLength() throws Exception {
        File unplayable = TestMedia.makeVideo(MediaFiles.VIDEO_EDITOR_DIR + "unplayable.mp4", 2);
        // This clip gets only a 2000 ms duration in the metadata shadow and is not passed to
        // TestMedia.register. The studio must still list it as a second row and leave the file in
        // place.
        ShadowMediaMetadataRetriever.addMetadata(unplayable.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        MyStudioActivity studio = openStudio();
        studio.findViewById(R.id.btnVideoLibrary).performClick();
        list(studio, R.id.rcvvideohis, 2);
        assertTrue(unplayable.exists());
    }

    @Test
    public void videoMenuTrimsSharesAndDeletes() throws Exception {
        MyStudioActivity studio = openStudio();
        studio.findViewById(R.id.btnVideoLibrary).performClick();
        RecyclerView videos = list(studio, R.id.rcvvideohis, 1);
        View more = TestMedia.row(videos, 0).itemView.findViewById(R.id.actionVideo);
        // Position 0 of the video menu opens VideoTrimActivity, 2 shares the file through a
        // chooser, and 1 deletes after confirmation.
        TestMedia.pickFromMenu(more, 0);
        TestMedia.started(studio, VideoTrimActivity.class);
        TestMedia.pickFromMenu(more, 2);
        assertEquals(Uri.fromFile(video), TestMedia.chosen(studio).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        TestMedia.pickFromMenu(more, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        assertFalse(video.exists());
        // The deleted clip's row leaves the adapter, emptying the list.
        assertEquals(0, videos.getAdapter().getItemCount());
    }

    @Test
    public void videoPlayerSharesCutsRatesGoesHomeAndDeletesTheFileAndItsRow() throws Exception {
        MyStudioActivity studio = openStudio();
        studio.findViewById(R.id.btnVideoLibrary).performClick();
        RecyclerView videos = list(studio, R.id.rcvvideohis, 1);
        TestMedia.row(videos, 0).itemView.performClick();
        ActivityPlayVideo player = Robolectric.buildActivity(ActivityPlayVideo.class,
                TestMedia.started(studio, ActivityPlayVideo.class)).setup().get();

        player.findViewById(R.id.btnShareVideo).performClick();
        assertEquals(Uri.fromFile(video), TestMedia.chosen(player).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        player.findViewById(R.id.btnCutVideoVideoView).performClick();
        TestMedia.started(player, VideoTrimActivity.class);
        player.findViewById(R.id.btnRateApp).performClick();
        // The rate button must open the store link built from the duong_dan_store string and the
        // package name.
        String store = player.getString(R.string.duong_dan_store, player.getPackageName());
        TestMedia.startedWith(player, intent -> Uri.parse(store).equals(intent.getData()));
        player.findViewById(R.id.btnHomeViewVideo).performClick();
        TestMedia.started(player, MainActivity.class);

        player.findViewById(R.id.btnDeleteViewVideo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
        // Deleting from the player finishes it. The studio behind catches up later, hence the wait
        // until its video list is empty and the empty label shows.
        TestMedia.waitFor(() -> videos.getAdapter().getItemCount() == 0
                && studio.findViewById(R.id.tvVideoEmpty).getVisibility() == View.VISIBLE);
    }
}
