package com.welsalor.mp3.mp3cutter.files;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.model.ThemeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mp3cutter.mergeaudio.R;

public class MediaFiles {
    public static final String MUSIC_DIR = "Mp3Cutter" + File.separator + "Music" + File.separator;
    public static final String RINGTONE_DIR = "Mp3Cutter" + File.separator + "Ringtone" + File.separator;
    public static final String NOTIFICATION_DIR = "Mp3Cutter" + File.separator + "Notification" + File.separator;
    public static final String ALARM_DIR = "Mp3Cutter" + File.separator + "Alarm" + File.separator;
    public static final String VIDEO_EDITOR_DIR = "Mp3Cutter" + File.separator + "VideoEditer" + File.separator;

    /**
     * Folder codes accepted by getFolder. Any other value leaves just the storage root.
     */
    public static final int FOLDER_ALARM = 160;
    public static final int FOLDER_MUSIC = 161;
    public static final int FOLDER_NOTIFICATION = 162;
    public static final int FOLDER_RINGTONE = 163;
    public static final int FOLDER_VIDEO = 164;

    /**
     * shareFiles only tells ACTION_SHARE_AUDIO apart from every other code, while
     * setAsDefaultRingtone handles the three ACTION_SET_* values.
     */
    public static final int ACTION_SHARE_AUDIO = 170;
    public static final int ACTION_SHARE_VIDEO = 171;
    public static final int ACTION_SET_ALARM = 172;
    public static final int ACTION_SET_NOTIFICATION = 173;
    public static final int ACTION_SET_RINGTONE = 174;


    /**
     * Lấy đường dẫn đến thư mục root(lưu trữ ngoài hoặc trong)
     *
     * @param context Context
     */
    public static String getStorageRoot(Context context) {
        // External storage is used only when it is mounted read-write. Otherwise the app's private
        // files directory is the root.
        boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return sdAvailable ? Environment.getExternalStorageDirectory().toString() : context.getFilesDir().toString();
    }

    /**
     * Lấy đường dẫn đến thư mục sẽ lưu trữ
     *
     * @param context Context
     * @param folder  int
     * @return String
     */
    public static String getFolder(Context context, int folder) {
        // Example: with storage at /storage/emulated/0 and FOLDER_MUSIC, the result is
        // /storage/emulated/0/Mp3Cutter/Music/. The trailing separator lets callers append a file
        // name directly.
        StringBuffer buffer = new StringBuffer(getStorageRoot(context));
        buffer.append(File.separator);
        // An unknown code appends nothing, giving the root followed by one separator.
        switch (folder) {
            case FOLDER_ALARM:
                buffer.append(ALARM_DIR);
                break;
            case FOLDER_MUSIC:
                buffer.append(MUSIC_DIR);
                break;
            case FOLDER_NOTIFICATION:
                buffer.append(NOTIFICATION_DIR);
                break;
            case FOLDER_RINGTONE:
                buffer.append(RINGTONE_DIR);
                break;
            case FOLDER_VIDEO:
                buffer.append(VIDEO_EDITOR_DIR);
                break;
        }
        File file = new File(buffer.toString());
        // mkdirs also creates every missing parent level, such as the shared Mp3Cutter folder.
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d("sfasf", "getFolder: " + buffer.toString());
        return buffer.toString();
    }

    /**
     * Kiểm tra tên file có hợp lệ không
     */
    public static boolean isValidFileName(String fileName) {
        // An empty name returns true before the pattern is checked.
        if (fileName.isEmpty()) return true;
        // The class lists punctuation rejected anywhere in the name, including both slashes,
        // quotes, brackets and braces. Letters, digits, spaces, dots, hyphens and underscores
        // pass. Example: "song_1.mp3" is valid, "a/b" is not.
        Pattern pattern = Pattern.compile("[`~!@#$%^&*()=+\\\\|\\[{\\]};:'\",<>/?]");
        Matcher matcher = pattern.matcher(fileName);
        boolean status = false;
        if (matcher.find()) {//có kí tự đặc biệt
            status = false;
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Kiểm tra tên file có phải là file âm thanh
     *
     * @param fileName
     * @return true nếu là file âm thanh(có đuôi là .mp3,.wav,.m4a,.aac), ngược lại là false
     */
    public static boolean isAudioFileName(String fileName, Context context) {
        // Upper-casing makes the check ignore the name's case. Because endsWith is case-sensitive,
        // the resource strings only match if they are upper case too.
        String temp = fileName.toUpperCase();
        return temp.endsWith(context.getString(R.string.mp3)) ||
                temp.endsWith(context.getString(R.string.wav)) ||
                temp.endsWith("M4A") ||
                temp.endsWith(context.getString(R.string.aac));
    }

    /**
     * Chia sẽ file
     */
    public static void shareFiles(Context context, int action, List<String> listPaths) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // SEND_MULTIPLE is used even for a single path, so EXTRA_STREAM is always a list.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < listPaths.size(); i++) {
            uris.add(Uri.fromFile(new File(listPaths.get(i))));
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (action==ACTION_SHARE_AUDIO){
            share.setType("audio/*");
        }else{
            share.setType("video/*");
        }
        // Gives the receiving app read access to the attached URIs.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.chon_ung_dung_chia_se)));
    }

    /**
     * Xóa file
     *
     * @param listPaths:     danh sách đường dẫn đến file cần xóa
     * @param deleteCallback
     */
    public static void deleteFiles(Context context, DeleteCallback deleteCallback, List<String> listPaths) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        ArrayList<String> deletedPaths = new ArrayList<>();
        int totalDeleted = 0;
        // Each path is tried on its own. A failed delete does not stop the loop, and only paths
        // whose delete returned true are collected.
        for (int i = 0; i < listPaths.size(); i++) {
            File file = new File(listPaths.get(i));
            if (file.delete()) {
                totalDeleted++;
                deletedPaths.add(listPaths.get(i));
            }
        }
        // With a null callback the files are still deleted, but no one receives the result.
        if (deleteCallback != null) {
            // Success means every path was deleted. An empty list also counts as success with zero
            // deleted.
            if (totalDeleted == listPaths.size()) {
                deleteCallback.onDeleteFinished(true, totalDeleted, deletedPaths);
            } else {
                deleteCallback.onDeleteFinished(false, totalDeleted, deletedPaths);
            }
        }

    }

    public static boolean canWriteSettings(Context context) {
        // Below Android 6.0 (API 23) no runtime grant is needed for system settings, so true is
        // returned. From 6.0 on, the user must have allowed this app to write them.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(context) : true;
    }

    /**
     * The item's description is used as the audio file's path, and the default-sound setting is
     * pointed at that file URI.
     */
    public static void setAsDefaultRingtone( ThemeItem item, Context context, int action) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Uri uri = Uri.fromFile(new File(item.getDescription()));
        // Any throwable from the settings write is caught and only logged, so the caller sees no
        // error and no toast. An unknown action changes nothing.
        try {
            switch (action) {
                case MediaFiles.ACTION_SET_ALARM:
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri);
                    Toast.makeText(context, R.string.default_alarm_success_messages,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MediaFiles.ACTION_SET_NOTIFICATION:
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
                    Toast.makeText(context, R.string.default_notification_success_message,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MediaFiles.ACTION_SET_RINGTONE:
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                    Toast.makeText(context, R.string.default_ringtone_success_message,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            Log.d("afs", "setAsDefaultRingtone:sss " + uri);
        }
    }

    public static void scanMediaFile(Context context, String filePath) {
        // Asks the media scanner to index this one file so it shows up in media queries. A null
        // MIME type lets the scanner infer the type from the file. The callback runs
        // asynchronously and only logs the path and resulting content URI, which is null if the
        // scan failed.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }
}
