/*
 * Runs as a foreground service while an audio cut is in progress, and turns the EventBus
 * StatusMessage that reports the outcome into a user notification. onCreate starts the foreground
 * notification and then registers with EventBus. On Android O and later it uses a notification
 * channel; on older versions it uses a plain builder. When onSongCut receives a message, it leaves
 * the foreground state, reads the duration and size of the file at the message's path, posts a
 * sticky ItemHolder and starts a media scan. It then shows a result notification that opens
 * CuttedActivity on success. The static running flag is true from the foreground start until a
 * message arrives.
 */
package com.welsalor.mp3.mp3cutter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;
import com.welsalor.mp3.mp3cutter.model.ThemeItem;
import com.welsalor.mp3.mp3cutter.model.event.ItemHolder;
import com.welsalor.mp3.mp3cutter.model.event.StatusMessage;
import com.welsalor.mp3.mp3cutter.view.activity.CuttedActivity;

import java.io.File;

import mp3cutter.mergeaudio.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyService extends Service {


    /**
     * Channel id that onSongCut uses for the result notification on Android O and later.
     */
    public static String channelId = "id_notifi";
    /**
     * Foreground notification id below Android O. The O path uses id 2 and the result notification
     * uses 10, so the result never replaces a foreground notification.
     */
    public static int notificationId = 111;
    /**
     * Static, so it is shared by all instances and readable without a service reference. It is set
     * true when the foreground notification starts and false as soon as a StatusMessage arrives,
     * whatever the outcome.
     */
    public static boolean running = false;
    /**
     * Only the pre-O path keeps this builder; onSongCut makes its own.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched lazily by startForegroundLegacy or onSongCut. The O path uses a local manager
     * instead, so this can still be null when onSongCut runs, which is why that method checks it.
     */
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground starts before EventBus registration, so the service is already in the
        // foreground when onSongCut can first be called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForegroundLegacy();
        }
        EventBus.getDefault().register(this);
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundWithChannel() {
        running = true;
        // The app name doubles as the channel id; onSongCut posts its result on channelId.
        String NOTIFICATION_CHANNEL_ID = this.getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Background Service",
                NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(chan);
        // startForeground needs a non-zero id. stopForeground(true) in onSongCut removes this
        // notification again.
        startForeground(2, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.app_icon)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.mesage_notifi))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that EventBus keeps no reference to the destroyed service and stops
        // delivering StatusMessages to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class's default restart mode. Nothing in the start intent is read.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundLegacy() {
        running = true;
        notificationBuilder = new NotificationCompat.Builder(this, this.getString(R.string.app_name))
                .setSmallIcon(R.drawable.app_icon)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.mesage_notifi));
        // The notification is built first. The manager fetched next is not needed by
        // startForeground; it is only cached for onSongCut.
        Notification notification = notificationBuilder.build();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        startForeground(notificationId, notification);
    }

    /**
     * Delivered on the main thread, so the notification and stopForeground calls run there even if
     * the message is posted from a worker thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSongCut(StatusMessage message) {
        running = false;
        if (message != null) {
            // Passing true also removes the ongoing foreground notification.
            stopForeground(true);
            Intent myIntent;
            PendingIntent pendingIntent = null;
            try {
                // The message text is the output file path. Any failure while reading it, such as
                // a missing file or unreadable metadata, leaves myIntent null, so the result
                // notification gets no tap action.
                File file = new File(message.getMessage());
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(message.getMessage());
                // Duration comes back as milliseconds in text form, or null if the file has none.
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mediaMetadataRetriever.release();
                ThemeItem themeItem = new ThemeItem(file.getName(),
                        duration,
                        message.getMessage(),
                        null, String.valueOf(file.length()), ThemeItem.MODE_NONE);
                // Sticky, so a subscriber that registers after this method returns still receives
                // the item.
                EventBus.getDefault().postSticky(new ItemHolder(themeItem));
                MediaFiles.scanMediaFile(getApplicationContext(), message.getMessage());
                myIntent = new Intent(getApplicationContext(), CuttedActivity.class);
                myIntent.putExtra(CuttedActivity.URI_SONG, message.getMessage());
                // NEW_TASK is needed because the launch comes from the application context,
                // outside any task. CLEAR_TASK replaces whatever task the activity already had.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            } catch (Exception e) {
                e.printStackTrace();
                myIntent = null;
            }
            // FLAG_CANCEL_CURRENT with the fixed request code 1022 drops any earlier pending
            // intent, so a tap carries the latest path.
            if (myIntent != null)
                pendingIntent = PendingIntent.getActivity(this, 1022, myIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    channelId);
            builder.setSmallIcon(R.drawable.app_icon)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            // Only a success gets the tap action; a failure only shows the second message.
            if (message.isSuccess()) {
                builder.setContentText(getString(R.string.mesage_notifi_popup));
                builder.setContentIntent(pendingIntent);
            } else {
                builder.setContentText(getString(R.string.mesage_notifi_popup2));
            }
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The results have their own channel: the service's channel shows nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel(channelId, "My Background Service",
                        NotificationManager.IMPORTANCE_HIGH);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                assert notificationManager != null;
                notificationManager.createNotificationChannel(chan);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            // Id 10 differs from both foreground ids, so the result stays visible after
            // stopForeground, and each new result replaces the previous one.
            notificationManager.notify(10, builder.build());
            // Clears the message from EventBus's sticky cache in case it was posted sticky, so
            // later sticky subscribers do not receive the same result.
            EventBus.getDefault().removeStickyEvent(message);
        }
    }
}
