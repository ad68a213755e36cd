// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
