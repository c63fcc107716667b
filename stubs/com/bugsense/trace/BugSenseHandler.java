// Stand-in for BugSense's BugSenseHandler: logs the exceptions and extra data it is given. It needs no
// start; initAndStartSession only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session for " + context.getPackageName());
    }

    public static void sendException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }

    public static void addCrashExtraData(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
