// Stand-in for the ad SDK (stubs/, see README): no network; written from this app's calls only.
package com.facebook.ads;

/** The type that listeners receive: every ad of this stand-in. */
public interface Ad {
}
