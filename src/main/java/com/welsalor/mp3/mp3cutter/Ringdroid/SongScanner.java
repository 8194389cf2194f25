package com.welsalor.mp3.mp3cutter.Ringdroid;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welsalor.mp3.mp3cutter.model.ThemeItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's songs from the media store, laid out as the app's other song lists: title is
 * the file name, subtitle the duration in ms, description the path, tag the upper-case format and
 * value the size in bytes.
 */
public class SongScanner {

    public static ArrayList<ThemeItem> scanSongs(Context context) {
        ArrayList<ThemeItem> songs = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String name = new File(path).getName();
                String format = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
                songs.add(new ThemeItem(name,
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))),
                        path, format,
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))), ThemeItem.MODE_NONE));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
