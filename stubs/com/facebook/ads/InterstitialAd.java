/* Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): only the members the app calls; no ad ever loads. */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd() {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void show() {
    }

    public void destroy() {
    }
}
