/*
 * Drives the song picker reached from the home screen's cut button against a device holding three
 * generated songs. It checks the default name order, search that ignores accents and case, the
 * empty-result label, each sort menu entry, and the dialog shown when storage is removed. Helpers
 * open the picker, read the visible titles, type the way a user does and choose sort entries.
 * Every check reads the adapter as it stands at that moment.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import mp3cutter.mergeaudio.R;

@RunWith(RobolectricTestRunner.class)
public class ChooseSongsTest {

    @Before
    public void deviceHasThreeSongs() throws Exception {
        // Runs before each test. Names are chosen so that the name order puts the accented title
        // first and the search can match it without its accent.
        TestMedia.newDevice();
        TestMedia.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.makeSong("zebra.mp3", 2, 440), TestMedia.makeSong("Bài hát.mp3", 4, 440),
                TestMedia.makeSong("cafe.wav", 1, 440));
    }

    /**
     * Robolectric only records startActivity, so the picker is built by hand from the intent that
     * the cut button's click started.
     */
    private AudioSelectActivity openList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMp3Cut).performClick();
        return Robolectric.buildActivity(AudioSelectActivity.class, TestMedia.started(main, AudioSelectActivity.class)).setup().get();
    }

    /**
     * Reads song_name at every adapter position in order, so the result follows the current filter
     * and sort rather than the first load.
     */
    private List<String> titles(AudioSelectActivity list) {
        RecyclerView songs = list.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) TestMedia.row(songs, i).itemView.findViewById(R.id.song_name)).getText().toString());
        }
        return titles;
    }

    /** Types or deletes one character at a time, as a user does, until the box holds the text. */
    private void type(EditText search, String text) {
        // Trims from the end until the box is a prefix of the target, then adds one letter at a
        // time. Going from "Bai" to "bai" deletes all three letters, because "B" is no prefix of
        // "bai", then types b, ba, bai. Each setText reaches the text watcher as one keystroke
        // would.
        while (search.length() > 0 && !text.startsWith(search.getText().toString())) {
            search.setText(search.getText().subSequence(0, search.length() - 1));
        }
        while (search.length() < text.length()) {
            search.setText(text.substring(0, search.length() + 1));
        }
    }

    private void sortBy(AudioSelectActivity list, int item) {
        // onSort gets the title view as the popup's anchor. The click listener of the latest popup
        // is then called with the chosen item, as a tap on that item would do.
        list.onSort(list.findViewById(R.id.titleSelectAudio));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void songsAreSortedByNameSearchedWithoutAccentsAndSortedBySizeAndType() throws Exception {
        AudioSelectActivity list = openList();
        assertEquals(List.of("Bài hát.mp3", "cafe.wav", "zebra.mp3"), titles(list));
        EditText search = list.findViewById(R.id.edtSearch);
        // "Bai" finding "Bài hát.mp3" shows that accents are removed before the text is compared.
        type(search, "Bai");
        assertEquals(List.of("Bài hát.mp3"), titles(list));
        // Lower case matches too, so case is ignored.
        type(search, "bai");
        assertEquals(List.of("Bài hát.mp3"), titles(list));
        type(search, "");
        type(search, "xyz");
        assertEquals(List.of(), titles(list));
        // A query with no match shows the empty label, and clearing the query hides it again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvAudioEmptySelect).getVisibility());
        type(search, "");
        assertEquals(View.GONE, list.findViewById(R.id.tvAudioEmptySelect).getVisibility());

        sortBy(list, R.id.size_sort);
        assertEquals(List.of("cafe.wav", "zebra.mp3", "Bài hát.mp3"), titles(list));
        sortBy(list, R.id.type_sort);
        // Only the last place is checked after the type sort: the one wav file comes after both
        // mp3 files.
        assertEquals("cafe.wav", titles(list).get(2));
        sortBy(list, R.id.name_sort);
        // Sorting by name again brings back the first order.
        assertEquals(List.of("Bài hát.mp3", "cafe.wav", "zebra.mp3"), titles(list));
    }

    @Test
    public void noStorageShowsItsErrorDialog() throws Exception {
        // Removed before the picker is built, so its load finds no storage and shows the no_sdcard
        // message in a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioSelectActivity list = openList();
        assertEquals(list.getString(R.string.no_sdcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
