package com.zentania.sdk;

import android.content.Context;

/**
 * SDK usage analytics. No backend is configured (SdkInfo.analyticsId is a placeholder), so events
 * go to the debug log.
 */
class Analytics2 {

    private static Analytics2 instance;

    private Analytics2() {
    }

    static synchronized Analytics2 getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics2();
        }
        return instance;
    }

    void record(String category, String action, String label) {
        if (SdkInfo.analyticsEnabled) {
            DebugLogger.getInstance().log("Analytics2| " + category + "/" + action + "/" + label);
        }
    }

    void recordScreenSize(int screenHeight, int screenWidth) {
        record("Device", "Screen", screenWidth + "x" + screenHeight);
    }

    void recordThrowable(Throwable throwable, boolean fatal) {
        record(fatal ? "Crash" : "Error", throwable.getClass().getName(), Utils2.describeThrowable(throwable));
    }
}
