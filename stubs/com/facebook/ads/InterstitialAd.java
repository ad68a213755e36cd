// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/** An interstitial that is loaded once loadAd is called; show() writes one log line. */
public class InterstitialAd implements Ad {
    private final LoadAdConfig config = new LoadAdConfig();
    private final String placementId;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadAdConfig buildLoadAdConfig() {
        return config;
    }

    public void loadAd(LoadAdConfig loadAdConfig) {
        loaded = true;
        loadAdConfig.loaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + placementId);
    }
}
