package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Entry point of SDK crash and error reporting.
 */
final class ErrorReporter {

    private static final String PREFS = "zentania_errors";
    private static final String ENABLED = "enabled";

    private ErrorReporter() {
    }

    /**
     * Installs CrashHandler in front of the current default handler (once).
     */
    static synchronized void init(Context context, boolean suppressNonSdk) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A repeated init leaves the existing CrashHandler in place instead of chaining another
        // one. The previous handler becomes the fallback.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, current, suppressNonSdk, null));
        }
    }

    static void setEnabled(Context context, boolean enabled) {
        // apply writes in the background, but isEnabled sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, enabled).apply();
    }

    static boolean isEnabled(Context context) {
        // Reporting stays on unless false has been stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, true);
    }

    /**
     * Records a handled error.
     */
    static void report(Context context, Throwable throwable) {
        // The error is logged whether or not reporting is on; only storing and queueing depend on
        // that.
        Utils2.logThrowable(throwable);
        if (CrashClassifier.isReportingEnabled(context)) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            CrashUploader uploader = CrashUploader.getInstance(context);
            uploader.queueForUpload(uploader.store(trace.toString(), false), false);
        }
        // Analytics records the error even when reporting is off.
        SdkAnalytics.getInstance(context).recordThrowable(throwable, false);
    }

    /**
     * Reports a misuse of the SDK by the developer.
     */
    static void reportMisuse(Context context, Throwable throwable) {
        Utils2.logError("Zentania: " + throwable.getMessage());
        report(context, throwable);
    }
}
