/*
 * Home screen that sends the user to each feature. Each handler takes a View so it can serve as a
 * click handler. Cut, merge, convert, video cut and the studio first show an interstitial through
 * AdsManager. The target activity is started only in the onAdFinished callback. The three audio
 * tasks share AudioSelectActivity and differ only by the intent action string. On creation it may
 * request storage write permission, and it also offers share, rate and an about dialog.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welsalor.mp3.mp3cutter.files.AppLinkHelper;
import com.welsalor.mp3.mp3cutter.view.ads.AdCompletionListener;
import com.welsalor.mp3.mp3cutter.view.ads.AdsManager;
import com.welsalor.mp3.mp3cutter.view.ads.MyBaseMainActivity;

import mp3cutter.mergeaudio.R;

public class MainActivity extends MyBaseMainActivity {
    /**
     * These strings are set as the intent action so that the shared audio selection screen is told
     * which task it serves.
     */
    public static final String CUT_AUDIO_ACTION = "cut_audio";
    public static final String MERGE_AUDIO_ACTION = "merge_audio";
    public static final String CONVERT_AUDIO_ACTION = "convert_audio";

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestStoragePermission();
    }

    public void Mp3Cut(View view) {
        // Navigation is deferred into the callback, so the new screen opens only once AdsManager
        // reports the ad as finished.
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                Log.d("IOIOI", "Mp3Cut: ");
                Intent intent = new Intent(getApplicationContext(), AudioSelectActivity.class);
                intent.setAction(CUT_AUDIO_ACTION);
                startActivity(intent);
            }
        });
    }

    public void mergeAudio(View view) {
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                Intent intent = new Intent(getApplicationContext(), AudioSelectActivity.class);
                intent.setAction(MERGE_AUDIO_ACTION);
                startActivity(intent);
            }
        });
    }

    public void convertAudio(View view) {
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                Log.d("IOIOI", "convertAudio: ");
                Intent intent = new Intent(getApplicationContext(), AudioSelectActivity.class);
                intent.setAction(CONVERT_AUDIO_ACTION);
                startActivity(intent);
            }
        });
    }

    public void VideoCut(View view) {
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                startActivity(new Intent(getApplicationContext(), VideoSelectActivity.class));
            }
        });
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 2. It does so only when the permission is
     * missing and no rationale is due; if a rationale should be shown, nothing is requested here.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    public void ShareApp(View view) {
        AppLinkHelper.shareApp(this, getPackageName());
    }

    public void RateApp(View view) {
        AppLinkHelper.rateApp(this, getPackageName());
    }

    public void MyStudio(View view) {
        AdsManager.showInterstitial(new AdCompletionListener() {
            @Override
            public void onAdFinished(Object data, int requestCode) {
                startActivity(new Intent(getApplicationContext(), MyStudioActivity.class));
            }
        });
    }

    /**
     * Builds the about dialog. One listener serves four views, and every click, OK included,
     * dismisses the dialog after any action runs.
     */
    public void showDialogAbout(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.okDialogInfo:
                        break;
                    case R.id.emailDialofInfo:
                        // A one-element array; only its first entry is used in the mailto: URI.
                        String[] Email = new String[]{getString(R.string.email_content)};
                        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle
                        // email addresses. The subject is built from a format resource filled with
                        // the app name.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Email[0]));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.phan_hoi, getString(R.string.app_name)));
                        try {
                            MainActivity.this.startActivity(Intent.createChooser(intent, "Send feedback"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainActivity.this, getString(R.string.error_feedback), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tvAuthorValue:
                        // The website and the policy entries both open a URL taken from string
                        // resources with a generic ACTION_VIEW.
                        String url = getString(R.string.website);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        break;
                    case R.id.tvChinhSachBaoMat:
                        String url1 = getString(R.string.chinh_sach_bao_mat_value);
                        Intent i1 = new Intent(Intent.ACTION_VIEW);
                        i1.setData(Uri.parse(url1));
                        startActivity(i1);
                        break;
                }
                dialog.dismiss();
            }
        };
        TextView authen = dialog.findViewById(R.id.tvAuthorValue);
        TextView chinhSach = dialog.findViewById(R.id.tvChinhSachBaoMat);
        Button ok = dialog.findViewById(R.id.okDialogInfo);
        TextView email = dialog.findViewById(R.id.emailDialofInfo);
        email.setOnClickListener(listener);
        authen.setOnClickListener(listener);
        chinhSach.setOnClickListener(listener);
        ok.setOnClickListener(listener);
        dialog.show();

    }
}
