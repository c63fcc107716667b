// Stand-in for the Appodeal ad SDK. No ad service is reached: no interstitial is ever loaded, so show
// returns false (as with no fill). It keeps the user settings it is given.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appodeal {
    public static final int INTERSTITIAL = 3;

    private static final UserSettings userSettings = new UserSettings();

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.d("Appodeal", "initialize for ad types " + adTypes);
    }

    /**
     * The callbacks are dropped; Appodeal keeps them.
     */
    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static UserSettings getUserSettings(Context context) {
        return userSettings;
    }
}
