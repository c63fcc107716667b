// Stand-in for Appodeal's InterstitialCallbacks: told when an interstitial closes (never, here, as none loads).
package com.appodeal.ads;

/**
 * Appodeal's interface also has load, show and click events.
 */
public interface InterstitialCallbacks {
    void onInterstitialClosed();
}
