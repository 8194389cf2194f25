package com.welsalor.mp3.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.welsalor.mp3.mp3cutter.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsItsToolsAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.btnMp3Cut, R.id.btnMerge, R.id.btnConvert, R.id.btnVideoCut,
                R.id.btnMyStudio, R.id.btnAbout, R.id.btnShareApp, R.id.btnRate}) {
            assertTrue(((Button) activity.findViewById(id)).isShown());
        }
        activity.findViewById(R.id.btnAbout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.okDialogInfo));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
