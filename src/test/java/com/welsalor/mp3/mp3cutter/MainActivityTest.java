/*
 * Checks the home screen through Robolectric: the storage permission request, the eight tool and
 * about buttons, the about dialog, and double back to exit. Also checks that the banner checker is
 * pending while the screen lives and gone once it is destroyed. The last test follows each about
 * entry to the intent it starts, and compares the share and rate links with the store string built
 * from the package name.
 */
package com.welsalor.mp3.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.welsalor.mp3.mp3cutter.view.activity.MainActivity;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsItsToolsAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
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
        // The first press only shows the toast. Once 2100 ms have passed, over two seconds, the
        // next press counts as a first again, and a third press right after it exits.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBannerCheckerStopsWithTheScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Handler handler = baseField(controller.get(), "handler");
        Runnable checker = baseField(controller.get(), "adChecker");
        // The base class's handler and adChecker are read by reflection; the checker is pending
        // after setup and gone after pause, stop and destroy.
        assertTrue(handler.hasCallbacks(checker));
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(checker));
    }

    @SuppressWarnings("unchecked")
    private static <T> T baseField(Object screen, String name) throws Exception {
        // Looks the field up on MyBaseActivityWithAds itself, since getDeclaredField doesn't
        // search superclasses.
        Field field = MyBaseActivityWithAds.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen);
    }

    @Test
    public void aboutEntriesShareAppAndRateAppStartTheirIntents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String store = activity.getString(R.string.duong_dan_store, activity.getPackageName());
        activity.findViewById(R.id.btnAbout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.emailDialofInfo).performClick();
        // The email entry goes through a chooser whose offered intent carries a mailto URI built
        // from email_content.
        assertEquals(Uri.parse("mailto:" + activity.getString(R.string.email_content)), TestMedia.chosen(activity).getData());
        // Each pair is an about entry's view id and the string holding the page it should open.
        int[][] links = {{R.id.tvAuthorValue, R.string.website}, {R.id.tvChinhSachBaoMat, R.string.chinh_sach_bao_mat_value}};
        for (int[] link : links) {
            activity.findViewById(R.id.btnAbout).performClick();
            ShadowDialog.getLatestDialog().findViewById(link[0]).performClick();
            Uri page = Uri.parse(activity.getString(link[1]));
            // The about dialog is reopened for each link, and startedWith waits for a started
            // intent whose data is that page.
            TestMedia.startedWith(activity, intent -> page.equals(intent.getData()));
        }
        activity.findViewById(R.id.btnAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.okDialogInfo).performClick();
        assertFalse(about.isShowing());

        activity.findViewById(R.id.btnShareApp).performClick();
        // Share offers the store link as the chosen intent's text, and rate starts an intent whose
        // data is the same link.
        assertEquals(store, TestMedia.chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btnRate).performClick();
        TestMedia.startedWith(activity, intent -> Uri.parse(store).equals(intent.getData()));
    }
}
