// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner: an empty view that reports itself loaded to the listener set before loadAd. */
public class AdView extends View implements Ad {
    private final LoadAdConfig config = new LoadAdConfig();

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public LoadAdConfig buildLoadAdConfig() {
        return config;
    }

    public void loadAd() {
        config.loaded(this);
    }
}
