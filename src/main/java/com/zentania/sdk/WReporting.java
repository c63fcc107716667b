package com.zentania.sdk;

import android.content.Context;

/**
 * Lets the app hand a crash that involves the SDK to the SDK's reporting.
 */
public final class WReporting {

    private WReporting() {
    }

    /**
     * Public entry point; the reporting itself is left to ErrorReporter.
     */
    public static void sendZentaniaCrash(Context context, Exception e) {
        ErrorReporter.report(context, e);
    }
}
