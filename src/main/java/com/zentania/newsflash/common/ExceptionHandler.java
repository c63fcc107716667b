/*
 * Routes caught exceptions and debug messages to the local log and to two crash reporters,
 * Crashlytics and BugSense. logException writes the full stack trace through Utils.e, then sends
 * the exception to both reporters. The scoped variant first attaches a key and value to both, so
 * they accompany that report. initExceptionHandler starts the BugSense session with the
 * application context. debugLogException reports only when AppDefaults.debugLevel is at least 30.
 */
package com.zentania.newsflash.common;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {

    public static void logException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        logError(sw.toString());
        Crashlytics.logException(e);
        BugSenseHandler.sendException(e);
    }
    public static void logException(Exception e, String scope, String value) {
    	Crashlytics.setString(scope, value);
        BugSenseHandler.addCrashExtraData(scope, value);
        logException(e);
    }
    public static void initExceptionHandler(Application context) {
    	BugSenseHandler.initAndStartSession(context.getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
    }

    @SuppressWarnings("unused")
	public static void setCustomInfo(String key, String value) {
    	BugSenseHandler.addCrashExtraData(key, value);
    	Crashlytics.setString(key, value);
    }
    
    public static void debugLog(String tag, String message) {
    	Crashlytics.log(tag + "| " + message);
    }
    
    @SuppressWarnings("unused")
	public static void debugLogException(Exception e, String scope, String value) {
    	if(AppDefaults.debugLevel >= 30)
    		logException(e, scope, value);
    }

    private static void logError(String exceptionStr) {
        Utils.e(exceptionStr, ExceptionHandler.class.getSimpleName());
    }
}
