// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

/** What buildLoadAdConfig() hands back: the listener that loadAd reports to. */
public class LoadAdConfig {
    AdListener listener;

    public LoadAdConfig withAdListener(AdListener listener) {
        this.listener = listener;
        return this;
    }

    public LoadAdConfig build() {
        return this;
    }

    /** Every load succeeds at once: the ad is reported loaded to the listener, if one is set. */
    void loaded(Ad ad) {
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }
}
