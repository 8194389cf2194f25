/*
 * Holds ad state in statics shared by every activity. There are two interstitials: the Google
 * Mobile Ads one is used while adsEnabled is true and the Audience Network one otherwise.
 * interstitialState gates showing, and interstitialResetTask reopens the gate three minutes after
 * a dismissal. AdCheckTask polls the network every 4 seconds and requests an interstitial when the
 * connection comes back. loadBanner fills adView_container, falling back to the other network if a
 * banner fails. MyBaseMainActivity calls initAds, initInterstitial and startAdChecks in that
 * order, and destroyAds clears the shared handler.
 */
package com.welsalor.mp3.mp3cutter.view.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mp3cutter.mergeaudio.R;

public class AdsManager {

	/**
	 * 180000 ms; AdCheckTask also divides it by 45 to get its 4000 ms polling period.
	 */
	static final int adIntervalMs = 3 * 60 * 1000; // 3 minutes
	/**
	 * The last network state AdCheckTask saw, so it can act on the change from offline to online.
	 */
	static boolean networkAvailable;
	/**
	 * Bound to the looper of the thread that first initializes this class; it carries both
	 * repeating tasks.
	 */
	public static Handler handler = new Handler();

	public static String adsPrefKey = "key_ads";
	/**
	 * Read from the "key_ads" preference, default true; true selects the Google ads and false the
	 * Audience Network ads.
	 */
	public static boolean adsEnabled = true;

	static AdCheckTask checkTask;

	private static InterstitialAd interstitialAd;
	private static com.facebook.ads.InterstitialAd facebookInterstitial;
	/**
	 * 1 means an interstitial may be shown; 0 is set after a dismissal, until
	 * interstitialResetTask sets it back.
	 */
	private static int interstitialState = 1;
	
	private static String facebookBannerId = "";
	private static String facebookInterstitialId = "";

	/**
	 * Re-posts itself every adIntervalMs, so while it is scheduled the gate reopens every three
	 * minutes.
	 */
	public static Runnable interstitialResetTask = new Runnable() {
		@Override
		public void run() {
			interstitialState = 1;
			handler.postDelayed(interstitialResetTask, adIntervalMs);
		}
	};
	
	public static void initAds(Context context) {
		adsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(adsPrefKey, true);
		// init facebook ads
		facebookBannerId = "11";
		facebookInterstitialId = "11";
		AudienceNetworkAds.initialize(context);
	}

	static class AdCheckTask implements Runnable {
		Activity activity;

		public AdCheckTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Requests only on the offline-to-online change; because networkAvailable starts
			// false, the first run also requests when online.
			if (!networkAvailable && NetworkChecker.isNetworkAvailable(activity)) {
				requestInterstitial();
			}
			if (NetworkChecker.isNetworkAvailable(activity)) {
				networkAvailable = true;
			} else {
				networkAvailable = false;
			}
			handler.postDelayed(this, adIntervalMs / 45);
		}
	}

	/**
	 * Only the first activity passed is kept; later calls reuse that task and post it again.
	 */
	public static void startAdChecks(Activity activity) {
		if (handler == null) {
			handler = new Handler();
		}
		if (checkTask == null) {
			checkTask = new AdCheckTask(activity);
		}
		handler.post(checkTask);
	}

	public static void initInterstitial(final Activity activity) {
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(activity);
		}
		// The unit id is set only while it is still empty, so repeated initInterstitial calls
		// leave an existing id alone.
		if (interstitialAd.getAdUnitId() == null ||
				interstitialAd.getAdUnitId().equals("")) {
			if (adsEnabled) {
				interstitialAd.setAdUnitId(getInterstitialUnitId(activity));
			} else {
				interstitialAd.setAdUnitId("11");
			}
		}
		// Reloads after each close so that the next interstitial is ready.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestInterstitial();
			}
		});
		// A new Audience Network interstitial is built on each call, using the id from initAds.
		facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, facebookInterstitialId);
		requestInterstitial();
		handler.post(interstitialResetTask);
	}

	/**
	 * Loads only the interstitial for the active network, and only when it is not already loaded.
	 */
	public static void requestInterstitial() {
		if (adsEnabled) {
			AdRequest request = buildAdRequest();
			if (interstitialAd != null && !interstitialAd.isLoaded())
				interstitialAd.loadAd(request);
		} else {
			try {
				if (facebookInterstitial != null && !facebookInterstitial.isAdLoaded())
					facebookInterstitial.loadAd();
			} catch (Exception e) {}
		}
	}

	protected static AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Runs the listener at once when nothing is shown, and otherwise when the shown ad is
	 * dismissed.
	 */
	public static void showInterstitial(final AdCompletionListener listener) {
		if (interstitialAd == null && facebookInterstitial == null) {
			listener.onAdFinished(0, 0);
			return;
		}
		if (interstitialState == 1) {
			if (adsEnabled) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							requestInterstitial();
							// Closes the gate and restarts the reset timer: an ad dismissed at
							// time t allows the next show at t + 180 s.
							interstitialState = 0;
							handler.removeCallbacks(interstitialResetTask);
							handler.postDelayed(interstitialResetTask, adIntervalMs);
							listener.onAdFinished(0, 0);
						}
					});
					interstitialAd.show();
				} else {
					listener.onAdFinished(0, 0);
					requestInterstitial();
				}
			} else {
				if (facebookInterstitial.isAdLoaded()) {
					facebookInterstitial.setAdListener(new InterstitialAdListener() {
						@Override
						public void onInterstitialDismissed(Ad ad) {
							listener.onAdFinished(0, 0);
							requestInterstitial();
							interstitialState = 0;
							handler.removeCallbacks(interstitialResetTask);
							handler.postDelayed(interstitialResetTask, adIntervalMs);
						}

						@Override
						public void onError(Ad ad, AdError adError) {

						}

						@Override
						public void onAdLoaded(Ad ad) {

						}

						@Override
						public void onAdClicked(Ad ad) {

						}

						@Override
						public void onLoggingImpression(Ad ad) {

						}

						@Override
						public void onInterstitialDisplayed(Ad ad) {

						}
					});
					try {
						facebookInterstitial.show();
					} catch (Exception e) {
						// If show throws, the caller still goes on.
						listener.onAdFinished(0, 0);
					}
				} else {
					listener.onAdFinished(0, 0);
					requestInterstitial();
				}
			}
		} else {
			// During the cooldown the caller goes on at once, and an ad is prefetched for later.
			listener.onAdFinished(0, 0);
			requestInterstitial();
		}
	}
	
	/**
	 * Builds a new Google AdView on every call; the activity's layout must contain
	 * adView_container.
	 */
	public static void loadBanner(final Activity activity) {
		final AdView adView = new AdView(activity);
		if (adView.getAdUnitId() == null ||
				adView.getAdUnitId().equals("")) {
			String unitid = getBannerUnitId(activity);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(unitid);
		}
		final RelativeLayout container = activity.findViewById(R.id.adView_container);

		if (adsEnabled) {
			// Clears the container first, because the base activity's 4-second check may call this
			// again.
			container.removeAllViews();
			try {
				container.addView(adView);
			} catch (Exception e) {}
			AdRequest request = buildAdRequest();
			adView.loadAd(request);
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					container.removeAllViews();
					final com.facebook.ads.AdView adview2 = new com.facebook.ads.AdView(activity,
							facebookBannerId,
							com.facebook.ads.AdSize.BANNER_HEIGHT_50);
					container.addView(adview2);
					adview2.loadAd();
				}
			});
		} else {
			container.removeAllViews();
			final com.facebook.ads.AdView adfb = new com.facebook.ads.AdView(activity,
					facebookBannerId,
					com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			try {
				container.addView(adfb);
			} catch (Exception e) {}
			adfb.setAdListener(new com.facebook.ads.AdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {
					adfb.setVisibility(View.GONE);
					container.removeAllViews();
					container.addView(adView);
					AdRequest request = buildAdRequest();
					adView.loadAd(request);
				}
	
				@Override
				public void onAdLoaded(Ad ad) {

				}
	
				@Override
				public void onAdClicked(Ad ad) {

				}
	
				@Override
				public void onLoggingImpression(Ad ad) {

				}
			});
			adfb.loadAd();
		}
	}

	public static void destroyAds() {
		if (handler != null) {
			// Clears every pending callback on the shared handler, which stops both AdCheckTask
			// and interstitialResetTask.
			handler.removeCallbacksAndMessages(null);
		}
		try {
			if (facebookInterstitial != null) {
				facebookInterstitial.destroy();
			}
		} catch (Exception e) {}
		try {
			if (interstitialAd != null) {
				interstitialAd = null;
			}
		} catch (Exception e) {}
		// Reopens the gate, so the next show after re-initialization is not held back by a
		// cooldown.
		interstitialState = 1;
	}

	/**
	 * The context argument is ignored; a fixed string is returned.
	 */
	public static String getAppId(Context context) {

		return "YOUR_ADMOB_APP_ID";
	}

	private static String getBannerUnitId(Context context) {

		return  "YOUR_BANNER_AD_UNIT_ID";
	}

	private static String getInterstitialUnitId(Context context) {

		return "YOUR_INTERSTITIAL_AD_UNIT_ID";
	}
}
