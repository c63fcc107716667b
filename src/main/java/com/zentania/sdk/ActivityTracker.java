package com.zentania.sdk;

import android.content.Context;

/**
 * Checks the app's integration of the SDK: the manifest entries and the mini apps it registers.
 */
class ActivityTracker {

    private final Context context;

    ActivityTracker(Context context) {
        // The application context is kept, so the tracker never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Checks the SDK components of the manifest.
     */
    void init() {
        // Manifest problems are only logged; init never throws.
        if (!ZentaniaAppService.isDeclared(context)) {
            warn("ZentaniaAppService is not declared in the manifest");
        }
        if (!ZentaniaContextService.hasExpectedProcess(context)) {
            warn("ZentaniaContextService must be declared in process " + SdkConstants.ContextServiceProcess.processSuffix);
        }
        if (!Utils2.hasActionReceiver(context, context.getPackageName())) {
            warn("ZentaniaReceiver is not declared for " + SdkConstants.ACTION_NAME);
        }
        if (Utils2.isInstalledOnExternalStorage(context)) {
            warn("apps installed on external storage lose their mini apps at boot");
        }
    }

    /**
     * Checks the activity a new mini app opens.
     */
    void checkNewApp(ZentaniaMiniApp app) {
        // A missing class or one that isn't a ZentaniaHost throws; a wrong task affinity is only
        // logged.
        try {
            if (!ZentaniaHost.class.isAssignableFrom(Class.forName(app.className))) {
                throw new ZentaniaException(app.className + " must extend one of the ZentaniaActivities classes");
            }
        } catch (ClassNotFoundException e) {
            throw new ZentaniaException("Mini app activity not found: " + app.className);
        }
        if (!Utils2.hasZentaniaTaskAffinity(context, app.className)) {
            warn(app.className + " should be declared with android:taskAffinity=\".zentania\"");
        }
    }

    /**
     * Checks a mini app's fields.
     */
    void checkApp(ZentaniaMiniApp app) {
        // The content intent must name an explicit component.
        if (app.contentIntent == null || app.contentIntent.getComponent() == null) {
            throw new ZentaniaException("Mini app content intent must name an activity");
        }
    }

    /**
     * Checks that ZentaniaProxyActivity can start activities for result.
     */
    void checkProxyActivity() {
        // The proxy must be both declared and enabled; a failure is reported rather than thrown.
        if (!ZentaniaProxyActivity.isProxyRegistered(context) || !ZentaniaProxyActivity.isProxyEnabled(context)) {
            ErrorReporter.reportMisuse(context, new ZentaniaException(
                    "ZentaniaProxyActivity must be declared with android:taskAffinity=\".zentaniaProxy\""));
        }
    }

    private void warn(String message) {
        Utils2.logError("Zentania: " + message);
    }
}
