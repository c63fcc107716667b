/*
 * Tracks whether the app is in the foreground. onTrimMemory at the UI-hidden level marks it as
 * backgrounded and pauses WebView timers, and the next onActivityResumed clears the mark and
 * resumes them. The application context, captured when the first activity is created, is needed to
 * build the WebView used for this. Before any activity exists, the timers are left alone. All
 * other callbacks do nothing.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Main Lifecycle handler for application-level lifecycle events.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Static, so the state is shared by every handler instance. It starts false, so the first
     * resume after launch does not resume timers.
     */
    private static boolean inBackground = false;
    ApplicationContext appContext;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Keep the application-wide context
        if (appContext == null) appContext = ApplicationContext.get(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // App went to foreground
        if (inBackground) {
            log("app went to foreground");
            inBackground = false;

            // Resume webview timers
            log("Resuming webview timers");
            if (appContext != null) {
                try {
                    // pauseTimers and resumeTimers act on all WebViews in the process, so a
                    // temporary WebView is enough. If creating it throws, the error is logged and
                    // the foreground flag stays already cleared.
                    WebView webView = new WebView(appContext);
                    webView.resumeTimers();
                }
                catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN, sent when the app's whole UI is hidden, counts as going to
        // the background. Other trim levels are ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // App went to background
            log("app went to background");
            inBackground = true;

            // Pause webview timers
            log("Stopping webview timers");
            if (appContext != null) {
                try {
                    WebView webView = new WebView(appContext);
                    // Pausing the global timers here stops WebView JavaScript timers and layout
                    // work while no screen is shown.
                    webView.pauseTimers();
                }
                catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    private void log(String message) {
        Utils.d(message, ApplicationLifecycleHandler.class.getSimpleName());
    }
}
