/*
 * Checks on a fresh Robolectric app that AssetDatabase creates its database file on first open,
 * and that both tables exist empty with the six queried columns. Also checks that the testView
 * screen inflates a layout holding progressBardsa.
 */
package com.welsalor.mp3.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welsalor.mp3.mp3cutter.files.AssetDatabase;
import com.welsalor.mp3.mp3cutter.view.activity.testView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class AssetDatabaseAndTestViewTest {

    @Test
    public void bundledDatabaseIsCopiedOnFirstUseAndOpened() {
        Context context = RuntimeEnvironment.getApplication();
        // The file must be absent first, so the later check shows that openDatabase made it.
        assertFalse(context.getDatabasePath(AssetDatabase.DATABASE_NAME).exists());
        SQLiteDatabase db = AssetDatabase.openDatabase(AssetDatabase.DATABASE_NAME, context);
        assertTrue(context.getDatabasePath(AssetDatabase.DATABASE_NAME).exists());
        for (String table : new String[]{AssetDatabase.TABLE_MUSIC, AssetDatabase.TABLE_VIDEO}) {
            // query throws if the table or any of the six columns is missing, and each table must
            // hold no rows.
            try (Cursor rows = db.query(table, new String[]{AssetDatabase.COLUMN_ID, AssetDatabase.COLUMN_NAME,
                    AssetDatabase.COLUMN_PATH, AssetDatabase.COLUMN_URI, AssetDatabase.COLUMN_TIME,
                    AssetDatabase.COLUMN_ARTIST}, null, null, null, null, null)) {
                assertEquals(0, rows.getCount());
            }
        }
        db.close();
    }

    @Test
    public void testViewShowsItsLayout() {
        assertNotNull(Robolectric.buildActivity(testView.class).setup().get().findViewById(R.id.progressBardsa));
    }
}
