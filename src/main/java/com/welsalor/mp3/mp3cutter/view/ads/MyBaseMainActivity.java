/*
 * Base for the app's root activity. It starts the ad SDKs and AdsManager in the order they depend
 * on: MobileAds, initAds for preferences and ids, initInterstitial, then the network checks. It
 * clears the shared ad state when the activity is destroyed.
 */
package com.welsalor.mp3.mp3cutter.view.ads;

import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;

public abstract class MyBaseMainActivity extends MyBaseActivityWithAds {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileAds.initialize(this, AdsManager.getAppId(getApplicationContext()));
		AdsManager.initAds(getApplicationContext());
		AdsManager.initInterstitial(this);
		AdsManager.startAdChecks(this);
	}
	
	@Override
	protected void onDestroy() {
        // Clears the static handler used by all activities, so AdsManager's repeating tasks stop
        // for the whole app.
        AdsManager.destroyAds();
		super.onDestroy();
	}
}
