package com.zentania.sdk;

import android.content.Context;

/**
 * SDK usage analytics. No backend is configured (SdkInfo.analyticsId is a placeholder), so events
 * go to the debug log.
 */
class SdkAnalytics {

    private static SdkAnalytics instance;

    private SdkAnalytics() {
    }

    /**
     * The context is not used; every caller gets the same instance.
     */
    static synchronized SdkAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new SdkAnalytics();
        }
        return instance;
    }

    void record(String category, String action, String label) {
        // With analytics off, nothing is logged.
        if (SdkInfo.analyticsEnabled) {
            DebugLogger.getInstance().log("SdkAnalytics| " + category + "/" + action + "/" + label);
        }
    }

    /**
     * Height is the first argument, but the label reads width x height, e.g. 1080x1920.
     */
    void recordScreenSize(int screenHeight, int screenWidth) {
        record("Device", "Screen", screenWidth + "x" + screenHeight);
    }

    /**
     * The fatal flag picks the category: Crash or Error.
     */
    void recordThrowable(Throwable throwable, boolean fatal) {
        record(fatal ? "Crash" : "Error", throwable.getClass().getName(), Utils2.describeThrowable(throwable));
    }
}
