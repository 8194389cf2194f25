/* Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): only the members the app calls; no ad ever loads. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** An empty view: the banner never loads, so nothing shows in the container. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd() {
    }
}
