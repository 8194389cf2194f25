/*
 * Base activity that adds a banner to each subclass's layout when adsEnabled is true at the moment
 * setContentView is called. It keeps retrying the banner with a 4-second network poll. For
 * subclasses of MyBaseMainActivity it also asks for a second back press within two seconds before
 * exiting.
 */
package com.welsalor.mp3.mp3cutter.view.ads;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public abstract class MyBaseActivityWithAds extends AppCompatActivity {

    /**
     * Read in setContentView, so subclasses must change it before calling that method.
     */
    protected boolean adsEnabled = true;
	
	Handler handler = new Handler();
	/**
	 * Tracks the network state at the last check, not whether a banner actually loaded.
	 */
	boolean adLoaded = false;
	/**
	 * Loads a banner on the change from offline to online, then reschedules itself every 4000 ms
	 * until the handler is cleared.
	 */
	Runnable adChecker = new Runnable() {
		@Override
		public void run() {
			if (!adLoaded) {
				if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
					AdsManager.loadBanner(MyBaseActivityWithAds.this);
				}
			} else {
				NetworkChecker.isNetworkAvailable(getApplicationContext());
			}
			if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
				adLoaded = true;
			} else {
				adLoaded = false;
			}
			handler.postDelayed(adChecker, 4000);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
        // When ads are off, no banner is loaded and the poll never starts.
        if(adsEnabled) {
            AdsManager.loadBanner(this);
            if (NetworkChecker.isNetworkAvailable(getApplicationContext()))
                adLoaded = true;
            handler.post(adChecker);
        }
	}
	
	@Override
	protected void onDestroy() {
		// Stops the network checker, which would otherwise go on loading banners into this activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private boolean exitPending = false;
	@Override
	public void onBackPressed() {
		// Stops the poll at once; the other branches either leave the activity or restart the
		// poll.
		handler.removeCallbacksAndMessages(null);
		if (this instanceof MyBaseMainActivity) {
			if (exitPending) {
				AdsManager.destroyAds();
				super.onBackPressed();
			} else {
				exitPending = true;
				// the activity stays open, so its network checker goes on
				if (adsEnabled) handler.post(adChecker);
				Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
				// Leaves a 2000 ms window in which a second press destroys the shared ads and
				// exits.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
		} else {
			super.onBackPressed();
		}
	}
}
