/* Stand-in for the remote ads configuration (an ad service, not rebuilt): it changes nothing. */
package ads.remote.config;

import android.app.Activity;

public class AdsConfig {
    public static AdsConfig newInstance(Activity activity) {
        return new AdsConfig();
    }

    public void checkAdsConfig() {
    }
}
