// Stand-in for the Facebook Audience Network NativeAdsManager: loads nothing, is never loaded and
// never calls its listener.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
    }
}
