package com.zentania.sdk;

import android.util.Log;

/**
 * The SDK's log sink. Writes only when verbose logging is built in.
 */
class DebugLogger {

    private static final DebugLogger instance = new DebugLogger();

    static DebugLogger getInstance() {
        return instance;
    }

    void log(String message) {
        // Checked on each call, so callers still pay for building the message when nothing is
        // written.
        if (SdkInfo.verboseLogging) {
            Log.d("Zentania", message);
        }
    }
}
