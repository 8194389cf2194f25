/*
 * Robolectric tests that drive the video trim flow from the home screen through video selection to
 * the trim screen, on a fresh device seeded with one video before each test. openTrimScreen builds
 * each activity in turn from the Intent that TestMedia.started returns for the previous one,
 * waiting for the video list to fill before tapping its first row. One test sets a trim range,
 * saves, and checks for a single output file of about the expected length that the player screen
 * then opens by path; the other checks that cancel finishes the trim screen.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import com.welsalor.mp3.mp3cutter.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {

    @Before
    public void deviceHasOneVideo() throws Exception {
        TestMedia.newDevice();
        TestMedia.addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, TestMedia.makeVideo("clip.mp4", 6));
    }

    /** From the home screen's Video Cut to the trim screen of the tapped video. */
    private VideoTrimActivity openTrimScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnVideoCut).performClick();
        VideoSelectActivity select = Robolectric.buildActivity(VideoSelectActivity.class,
                TestMedia.started(main, VideoSelectActivity.class)).setup().get();
        RecyclerView videos = select.findViewById(R.id.rcvvideo);
        // Rows appear only after an asynchronous load, so clicking before this wait would find no
        // child at index 0.
        TestMedia.waitFor(() -> videos.getChildCount() > 0);
        videos.getChildAt(0).performClick();
        Intent trim = TestMedia.started(select, VideoTrimActivity.class);
        return Robolectric.buildActivity(VideoTrimActivity.class, trim).setup().get();
    }

    @Test
    public void trimmedPartLandsInTheVideoFolderAndPlays() throws Exception {
        VideoTrimActivity trim = openTrimScreen();
        ((SeekBar) trim.findViewById(R.id.seekBarTrimStart)).setProgress(1000);
        ((SeekBar) trim.findViewById(R.id.seekBarTrimEnd)).setProgress(4000);
        trim.findViewById(R.id.btnTrimSave).performClick();

        Intent play = TestMedia.started(trim, ActivityPlayVideo.class);
        File[] trimmed = new File(MediaFiles.getFolder(trim, MediaFiles.FOLDER_VIDEO)).listFiles();
        // Exactly one file is expected because the @Before method starts each test on a new
        // device, so the video folder holds only this save's output.
        assertEquals(1, trimmed.length);
        // The seek bar values are read as milliseconds: 4000 - 1000 = 3000, and the 1000 delta
        // accepts any length from 2000 to 4000.
        assertEquals(3000, TestMedia.probeMs(trimmed[0]), 1000);

        // The file is registered before the player is built, because setup() runs the player's
        // startup, where videoPath gets set.
        TestMedia.register(trimmed[0]);
        ActivityPlayVideo player = Robolectric.buildActivity(ActivityPlayVideo.class, play).setup().get();
        assertEquals(trimmed[0].getPath(), player.videoPath);
    }

    @Test
    public void cancelLeavesTheScreen() throws Exception {
        VideoTrimActivity trim = openTrimScreen();
        trim.findViewById(R.id.btnTrimCancel).performClick();
        // isFinishing() is true only once the activity has called finish, so this passes without
        // the next screen being built.
        assertTrue(trim.isFinishing());
    }
}
