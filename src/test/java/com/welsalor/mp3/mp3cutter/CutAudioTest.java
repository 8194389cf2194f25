/*
 * Walks the cut flow through Robolectric, from the home screen's cut button through the song list
 * to the cut screen of a six-second tone in the fake media store. One test sets a 1000 to 4000 ms
 * part, previews it, saves it through the setup dialog, and checks with ffprobe that the file
 * lasts about 3000 ms and opens in the player screen. The other checks that a reversed part only
 * shows a toast.
 */
package com.welsalor.mp3.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.view.activity.AudioSelectActivity;
import com.welsalor.mp3.mp3cutter.view.activity.CuttedActivity;
import com.welsalor.mp3.mp3cutter.view.activity.MainActivity;
import com.welsalor.mp3.mp3cutter.view.activity.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class CutAudioTest {
    private File song;

    @Before
    public void deviceHasOneSong() throws Exception {
        TestMedia.newDevice();
        // A real 6 second 440 Hz MP3 made by the machine's ffmpeg, so its registered length is
        // about 6000 ms.
        song = TestMedia.makeSong("tone.mp3", 6, 440);
        TestMedia.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    /** From the home screen's Mp3 Cut to the cut screen of the tapped song. */
    private RingdroidEditActivity openCutScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMp3Cut).performClick();
        Intent select = TestMedia.started(main, AudioSelectActivity.class);
        AudioSelectActivity list = Robolectric.buildActivity(AudioSelectActivity.class, select).setup().get();
        TestMedia.row(list.findViewById(R.id.recycler_view), 0).itemView.performClick();
        Intent edit = TestMedia.started(list, RingdroidEditActivity.class);
        assertEquals(song.getPath(), edit.getStringExtra(AudioSelectActivity.EXTRA_FILE_PATH));
        return Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
    }

    @Test
    public void cutPartLandsInTheChosenFolderAndOpens() throws Exception {
        RingdroidEditActivity edit = openCutScreen();
        assertEquals("00:06", ((TextView) edit.findViewById(R.id.tvSongLength)).getText().toString());
        ((SeekBar) edit.findViewById(R.id.seekBarStart)).setProgress(1000);
        ((SeekBar) edit.findViewById(R.id.seekBarEnd)).setProgress(4000);
        assertEquals("00:01", ((TextView) edit.findViewById(R.id.tvStartTime)).getText().toString());

        edit.findViewById(R.id.btnPlayPart).performClick();
        MediaPlayer part = TestMedia.field(edit, "player");
        // Running the looper lets the watcher's first post run; the preview then sits at the start
        // bar, within 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(part.isPlaying());
        assertEquals(1000, part.getCurrentPosition(), 100);
        // 3200 ms covers the 3000 ms part plus the watcher's 100 ms polling, after which
        // stopPlaying has cleared the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertNull(TestMedia.field(edit, "player"));

        edit.findViewById(R.id.btnSavePart).performClick();
        // Name part and spinner positions 0, 2 and 3 for format, bitrate and folder; the checks
        // below expect these to give an MP3 in the music folder.
        TestMedia.setup(ShadowDialog.getLatestDialog(), "part", 0, 2, 3);

        // started keeps the looper running while ffmpeg cuts on its own thread, until the player
        // screen is started.
        Intent played = TestMedia.started(edit, CuttedActivity.class);
        File cut = new File(MediaFiles.getFolder(edit, MediaFiles.FOLDER_MUSIC), "part.mp3");
        assertEquals(cut.getPath(), played.getStringExtra("URI_SONG"));
        // End minus start is 3000 ms, and ffprobe's reading may differ by up to 60 ms.
        assertEquals(3000, TestMedia.probeMs(cut), 60);

        // The cut file is new, so it is registered with the shadow player before the player screen
        // opens it.
        TestMedia.register(cut);
        CuttedActivity player = Robolectric.buildActivity(CuttedActivity.class, played).setup().get();
        assertEquals("part.mp3", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void reversedRangeOnlySaysSo() throws Exception {
        RingdroidEditActivity edit = openCutScreen();
        ((SeekBar) edit.findViewById(R.id.seekBarStart)).setProgress(4000);
        ((SeekBar) edit.findViewById(R.id.seekBarEnd)).setProgress(2000);
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btnSavePart).performClick();
        assertEquals(edit.getString(R.string.end_before_start), ShadowToast.getTextOfLatestToast());
        // The same latest dialog before and after the click shows that no setup dialog was opened.
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertFalse(edit.isFinishing());
    }
}
