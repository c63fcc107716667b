package com.zentania.sdk;

import android.content.Context;

/**
 * Sorts crashes for CrashHandler.
 */
final class CrashClassifier {

    private CrashClassifier() {
    }

    /**
     * True when the crash passed through SDK code.
     */
    static boolean passesThroughSdk(Throwable throwable) {
        // Walks the whole cause chain, so an SDK frame in any wrapped cause counts.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement line : t.getStackTrace()) {
                // The trailing dot limits the match to this package and its subpackages, not other
                // names that share the prefix.
                if (line.getClassName().startsWith("com.zentania.sdk.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when crash reporting is on.
     */
    static boolean isReportingEnabled(Context context) {
        // Both the build flag and the stored preference must be on. The preference is on unless it
        // was turned off.
        return SdkInfo.crashReporting && ErrorReporter.isEnabled(context);
    }

    /**
     * A window surface that could not be allocated.
     */
    static boolean isSurfaceAllocFailure(Throwable throwable) {
        return contains(throwable, "createWindowSurface failed EGL_BAD_ALLOC");
    }

    /**
     * Out of memory.
     */
    static boolean isOutOfMemory(Throwable throwable) {
        return contains(throwable, "java.lang.OutOfMemoryError");
    }

    /**
     * Crashes that are only logged while reporting is off: those of the SDK.
     */
    static boolean isLoggedOnlyWhileReportingOff(Throwable throwable) {
        return passesThroughSdk(throwable);
    }

    private static boolean contains(Throwable throwable, String text) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            // toString is the class name plus the message, so a match can come from either, at any
            // depth of the chain.
            if (t.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
