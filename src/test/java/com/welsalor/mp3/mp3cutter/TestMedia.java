package com.welsalor.mp3.mp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welsalor.mp3.mp3cutter.service.MyService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mp3cutter.mergeaudio.R;

/**
 * The device's part in the tests: files made with ffmpeg and registered with the shadows of the
 * media store, the metadata retriever and the media player.
 */
public class TestMedia {

    /**
     * Storage mounted, and a new default EventBus: the one class loader serves every test, so
     * screens of an earlier test would still be registered.
     */
    public static void newDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        MyService.running = false;
    }

    /** Runs the machine's ffmpeg (or ffprobe) and returns what it printed. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
        return output;
    }

    /** A 128 kbit/s MP3 tone; frequency 0 makes it silent. */
    public static File makeSong(String name, int seconds, int frequency) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                "-codec:a", "libmp3lame", "-b:a", "128k", file.getPath());
        return file;
    }

    public static File makeVideo(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds,
                "-c:v", "mpeg4", "-q:v", "2", "-g", "25", file.getPath());
        return file;
    }

    /** Length in ms, as ffprobe reads it. */
    public static long probeMs(File file) throws Exception {
        return Math.round(Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).trim()) * 1000);
    }

    /** The container format, as ffprobe names it. */
    public static String formatOf(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", file.getPath()).trim();
    }

    /** Whether the first seconds of the file are silent. */
    public static boolean silentAtStart(File file, double seconds) throws Exception {
        return run("ffmpeg", "-t", String.valueOf(seconds), "-i", file.getPath(), "-af", "volumedetect", "-f", "null", "-")
                .contains("max_volume: -91.0 dB");
    }

    /** Registers a file with the metadata retriever and the media player, with its real length. */
    public static long register(File file) throws Exception {
        long ms = probeMs(file);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        if (file.getName().endsWith(".mp4")) {
            String[] size = run("ffprobe", "-v", "error", "-show_entries", "stream=width,height",
                    "-of", "csv=p=0", file.getPath()).trim().split(",");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return ms;
    }

    /** Puts the files in the media store's list at uri, registering each. */
    public static void addToMediaStore(Uri uri, File... files) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (File file : files) {
            rows.add(new Object[]{file.getPath(), register(file), file.length(), file.getName()});
        }
        MediaStoreProvider.ROWS.put(uri, rows);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
    }

    /** The media store: answers each list's query with the rows registered for it. */
    static class MediaStoreProvider extends ContentProvider {
        static final Map<Uri, List<Object[]>> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "duration", "_size", "_display_name"});
            for (Object[] row : ROWS.getOrDefault(uri, new ArrayList<>())) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Lays the list out and gives the row at the position. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Fills the setup dialog (format, bitrate and folder by their position) and presses OK. */
    public static void setup(Dialog dialog, String name, int format, int bitrate, int folder) {
        ((EditText) dialog.findViewById(R.id.edtFileNameMerge)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spnDinhDang)).setSelection(format);
        ((Spinner) dialog.findViewById(R.id.spnChatLuongMerge)).setSelection(bitrate);
        ((Spinner) dialog.findViewById(R.id.spnPhanLoaiMerge)).setSelection(folder);
        dialog.findViewById(R.id.btnOkMerge).performClick();
    }

    /** A screen's private field, such as its player. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen);
    }

    /** Opens the popup menu of the button and picks its item at the position. */
    public static void pickFromMenu(View button, int position) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start an activity of the given class, and gives its intent. */
    public static Intent started(Activity screen, Class<?> activity) throws InterruptedException {
        return startedWith(screen, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(activity.getName()));
    }

    /** Waits for the screen to open a chooser, and gives the intent it offers. */
    public static Intent chosen(Activity screen) throws InterruptedException {
        return startedWith(screen, intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()))
                .getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Waits for the screen to start an activity with a matching intent, and gives it. */
    public static Intent startedWith(Activity screen, Predicate<Intent> match) throws InterruptedException {
        return waitFor(() -> {
            Intent intent = shadowOf(screen).getNextStartedActivity();
            return intent != null && match.test(intent) ? intent : null;
        });
    }

    /** Runs the main looper, its clock with real time, until the condition gives a value (ffmpeg runs on its own thread). */
    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
