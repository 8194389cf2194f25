/*
 * Builds the store link by filling the duong_dan_store string with the package name. It then
 * either offers that link as plain text through a chooser or opens it with a view intent.
 */
package com.welsalor.mp3.mp3cutter.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import mp3cutter.mergeaudio.R;

/**
 * Links to the app's store page: sharing it as text, or opening it.
 */
public class AppLinkHelper {

    public static void shareApp(Activity activity, String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.duong_dan_store, packageName));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.chon_ung_dung_chia_se)));
    }

    /**
     * Any app that handles the link's scheme may open it; with none installed, startActivity
     * throws ActivityNotFoundException.
     */
    public static void rateApp(Activity activity, String packageName) {
        String link = activity.getString(R.string.duong_dan_store, packageName);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
