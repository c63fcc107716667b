/*
 * Serves as the uncaught exception handler that sorts each crash with CrashClassifier into
 * log-only, surface-allocation failure, out-of-memory or general cases. The last three are stored
 * and queued through CrashUploader and recorded in SdkAnalytics. The crash is then handed to the
 * handler that was installed before. Surface-allocation and out-of-memory crashes end the process
 * with System.exit(0) after reporting, so the previous handler is not reached for them.
 */
package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exception handler that records crashes before handing them to the previous handler.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    static final boolean debugEnabled = false;

    /**
     * Receives the crash after this handler is done with it, except in the two branches that exit
     * the process.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean reportEnabled = false;
    private CrashUploader uploader;
    private SdkAnalytics analytics;
    private boolean suppressReports;
    private Runnable cleanupTask;

    public CrashHandler(Context appContext, Thread.UncaughtExceptionHandler original, boolean suppressReports, Runnable cleanupTask) {
        previousHandler = original;
        this.suppressReports = suppressReports;
        uploader = CrashUploader.getInstance(appContext.getApplicationContext());
        analytics = SdkAnalytics.getInstance(appContext.getApplicationContext());
        this.cleanupTask = cleanupTask;

        // Read once at construction, so a later change to the reporting setting does not affect
        // this handler instance.
        reportEnabled = CrashClassifier.isReportingEnabled(appContext);
    }

    /**
     * && binds tighter than ||, so the first branch is (suppress and not through the SDK) or
     * (reporting off and an SDK crash). That branch only logs.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (suppressReports && !CrashClassifier.passesThroughSdk(throwable) || !reportEnabled && CrashClassifier.isLoggedOnlyWhileReportingOff(throwable)) {
            logInfo("<392>");
        } else if (CrashClassifier.isSurfaceAllocFailure(throwable)) {
            logInfo("<393>");
            reportCrash(throwable, false);

            // Runs only after reportCrash has stored the trace and waited its 2500 ms, and it ends
            // the process before previousHandler is called.
            System.exit(0);

        } else if (CrashClassifier.isOutOfMemory(throwable)) {
            logInfo("<394>");
            reportCrash(throwable, false);

            System.exit(0);

        } else {
            // The cleanup task runs before reporting. If it throws, only the cleanup failure is
            // logged, and the original crash is recorded in analytics here and again inside
            // reportCrash.
            try {
                if (cleanupTask != null) {
                    cleanupTask.run();
                }
            } catch (Exception e) {
                CrashHandler.logWarning("<395>" + Utils2.describeThrowable(e));
                try {
                    analytics.recordThrowable(throwable, true);
                } catch (Exception ee) {
                    logException("<396>", ee);
                }
            }

            // internal is true only in this general case; both exiting cases pass false.
            reportCrash(throwable, true);
        }

        previousHandler.uncaughtException(thread, throwable);
    }

    /**
     * Prints the stack trace into a string, stores it and queues the returned id. If store throws,
     * queueForUpload still runs with the empty id. Each failing step is caught and logged so that
     * reporting cannot replace the original crash. The final 2500 ms sleep blocks the crashing
     * thread before the caller exits or forwards; an interrupt only ends the wait early.
     */
    private void reportCrash(Throwable throwable, boolean internal) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));

        String crashId = "";
        try {
            crashId = uploader.store(trace.toString(), internal);
        } catch (Exception ee) {
            logException("<397>", ee);
        }

        uploader.queueForUpload(crashId, internal);

        try {
            analytics.recordThrowable(throwable, true);
        } catch (Exception ee) {
            logException("<396>", ee);
        }

        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
        }
    }

    /**
     * All three helpers log under the same tag and differ only in the Utils2 method used.
     */
    static void logInfo(String message) {
        Utils2.logTagged("<398>", message);
    }

    static void logWarning(String message) {
        Utils2.logWithPrefix("<398>", message);
    }

    static void logException(String message, Throwable ex) {
        Utils2.logErrorWithCause("<398>", message, ex);
    }
}
