/*
 * Opens a SQLite database by name from the app's database directory. The first time, when no file
 * exists there yet, it copies a file of the same name out of the app's assets. The table and
 * column constants are shared strings for queries against that database. Callers get the
 * file-backed database, or an in-memory one if the copy did not finish.
 */
package com.welsalor.mp3.mp3cutter.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetDatabase {
    public static final String DATABASE_NAME = "dulieuu.db";
    public static final String COLUMN_NAME = "name";
    public static final String TABLE_VIDEO = "video";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PATH = "path";
    public static final String TABLE_MUSIC = "music";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_ARTIST = "artist";

    public static SQLiteDatabase openDatabase(String databaseName, Context context) {
        File dbFile = context.getDatabasePath(databaseName);

        // The copy runs only when the file is missing. Once the file exists it is opened as it is,
        // so a changed asset is not picked up while the old file stays.
        if (!dbFile.exists()) {
            if (!dbFile.getParentFile().exists())
                dbFile.getParentFile().mkdir();

            InputStream checkDB = null;
            try {
                checkDB = context.getAssets().open(databaseName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            OutputStream os = null;
            try {
                os = new FileOutputStream(dbFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            // Streams the asset in 8 KB chunks. read returns -1 at the end of the stream, which
            // ends the loop.
            byte[] buffer = new byte[8192];
            int length;
            boolean copied = false;

            try {
                while ((length = checkDB.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                // Set only after the whole stream has been written without an exception.
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                checkDB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A partial copy is not kept: this run gets an empty database in memory, and the
            // next open copies again.
            if (!copied) {
                dbFile.delete();
                return SQLiteDatabase.create(null);
            }
        }
        // Opens the existing or freshly copied file. A null cursor factory means default cursors
        // are used.
        return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    }

}
