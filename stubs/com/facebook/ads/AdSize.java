// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
