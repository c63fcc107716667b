/*
 * A process-wide singleton that sends events to a Google Analytics tracker. It also sends them to
 * a Facebook AppEventsLogger when the Facebook app id resource is non-empty and
 * Common.isFbSupported() is true. The Facebook logger lives only from activityResume to
 * activityPause, so Facebook events sent outside that window are dropped while Google events are
 * still sent. baseParams holds A/B test, referrer and screen attributes added to every Facebook
 * event. eventParams is one reused bundle that is cleared before each event, and none of this
 * state is synchronized.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.floaters.b4f.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A class that provides access to the application level analytics tracker
 */
public class Analytics {

    private ApplicationContext appContext;
    private static final Object lock = new Object();
    private static Analytics instance = null;
    Tracker tracker;
    AppEventsLogger facebookLogger;
    Bundle baseParams;
    Bundle eventParams;

    boolean facebookEnabled = false;
    private String facebookAppId = "";

    private Analytics(ApplicationContext appContext) {
        this.appContext = appContext;
        init();
    }

    /**
     * Get an instance of the analytics
     */
    public static Analytics getInstance(ApplicationContext context) {
        // Creation happens under the lock, so concurrent first calls build one instance. The
        // context passed on any later call is ignored.
        synchronized (lock) {
            if (instance == null)
                instance = new Analytics(context);
        }
        return instance;
    }

    private void init() {
        String id = appContext.getResources().getString(R.string.ga_trackingId);
        tracker = GoogleAnalytics.getInstance(appContext).newTracker(id);
        tracker.enableAdvertisingIdCollection(true);

        // Facebook tracking needs both a non-empty app id and platform support. Otherwise both
        // bundles stay null and every Facebook branch is skipped.
        if (!TextUtils.isEmpty(appContext.getString(R.string.facebook_app_id)) && Common.isFbSupported()) {
            facebookEnabled = true;
            baseParams = new Bundle();
            eventParams = new Bundle();
            facebookAppId = appContext.getString(R.string.facebook_app_id);
        }

        // Retrieve A/B test data
        String abTestingValue = Common.getABTestingValue(appContext);
        // Without an A/B value, no custom dimension 1 is set and baseParams gets neither A/B nor
        // referrer attributes.
        if (abTestingValue != null) {
            // Set on the tracker itself, so dimension 1 goes with every later hit. For example,
            // type "T" and value "B" give "T: B".
            tracker.set("&cd1", Api.getInstance(appContext).getABTestingType() + ": " + abTestingValue);

            if (facebookEnabled) {
                // Populate base params with AB test data for Facebook tracking
                baseParams.putString(Api.getInstance(appContext).getABTestingType(), Api.getInstance(appContext).getABTestingType() + ": " + abTestingValue);
                populateReferrerAttributes(baseParams);
            }
        }
    }

    /**
     * Enables app-wide activity reporting
     */
    public void initApp(Application application) {
        GoogleAnalytics.getInstance(appContext).enableAutoActivityReports(application);
        if (facebookEnabled) {
            AppEventsLogger.activateApp(application);
        }
    }

    public void activityResume(Activity activity) {
        tracker.setScreenName(activity.getClass().getName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (facebookEnabled) {
            // A logger is created lazily on resume, using the resumed activity and the Facebook
            // app id.
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(activity, facebookAppId);
            }

            // The screen name is also kept in baseParams, so every Facebook event sent before the
            // next pause carries it.
            baseParams.putString("Screen Name", activity.getClass().getName());
            eventParams.clear();
            eventParams.putString("Screen Name", activity.getClass().getName());
            eventParams.putAll(baseParams);

            try {
                facebookLogger.logEvent("Activity Resume", eventParams);
            }
            catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
        }
    }

    public void activityPause(Activity activity) {
        // Clearing the screen name stops later Google hits from being attributed to the paused
        // screen.
        tracker.setScreenName(null);

        if (facebookEnabled && facebookLogger != null) {
            // Removed so the pause event and later events keep only the name set explicitly here.
            baseParams.remove("Screen Name");

            eventParams.clear();
            eventParams.putString("Screen Name", activity.getClass().getName());
            eventParams.putAll(baseParams);

            try {
                facebookLogger.logEvent("Activity Pause", eventParams);
            }
            catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }

            // Dropping the logger makes sendEvent and the other Facebook branches skip until the
            // next activityResume.
            facebookLogger = null;
        }
    }

    public void activityStart(Activity activity) {
        GoogleAnalytics.getInstance(appContext).reportActivityStart(activity);
    }

    public void activityStop(Activity activity) {
        GoogleAnalytics.getInstance(appContext).reportActivityStop(activity);
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, null);
    }

    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        // Google Analytics
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

        // Facebook Analytics
        if (facebookEnabled && facebookLogger != null) {
            // The shared bundle is cleared first so no keys leak from the previous event. Base
            // params are added last, so a base key with the same name wins.
            eventParams.clear();
            if (label != null) eventParams.putString("Label", label);
            eventParams.putAll(baseParams);
            // The action is used as the Facebook event name, and the category is not sent to
            // Facebook.
            facebookLogger.logEvent(action, eventParams);
        }

    }

    public void sendEventInfo(String category, String action, String label, String info) {
        // Google Analytics
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(2, info)
                .build());

        // Facebook Analytics
        if (facebookEnabled && facebookLogger != null) {
            eventParams.clear();
            if (label != null) eventParams.putString("Label", label);
            if (info != null) eventParams.putString("Info", info);
            eventParams.putAll(baseParams);
            facebookLogger.logEvent(action, eventParams);
        }
    }

    /**
     * Custom dimensions: 2 is info, 3 is the ad reason, and 4 is isCalledFromZentania as "true" or
     * "false".
     */
    public void sendEventOpenMivzak(String category, String action, String label, String info, boolean isCalledFromZentania, String adReason) {
        // Google Analytics
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(2, info)
                .setCustomDimension(3, adReason)
                .setCustomDimension(4, String.valueOf(isCalledFromZentania))
                .build());

        // Facebook Analytics
        if (facebookEnabled && facebookLogger != null) {
            eventParams.clear();
            if (label != null) eventParams.putString("Label", label);
            if (info != null) eventParams.putString("Info", info);
            // Unlike label and info, this flag is always present, as "true" or "false".
            eventParams.putString("Is Called From Zentania", String.valueOf(isCalledFromZentania));
            if (adReason != null) eventParams.putString("Ad Reason", adReason);
            eventParams.putAll(baseParams);
            facebookLogger.logEvent(action, eventParams);
        }
    }

    private void populateReferrerAttributes(Bundle params) {
        try {
            String referrer = Api.getInstance(appContext).getInstallReferrer();
            if (params != null) {
                if (!TextUtils.isEmpty(referrer)) {
                    params.putString("referrer", referrer);
                    params.putString("Contains Referrer", String.valueOf(true));

                    // The "?" prefix lets Uri parse the raw referrer as a query string. For
                    // example, "a=1&b=2" adds referrer__a=1 and referrer__b=2.
                    Uri referrerUri = Uri.parse("?" + referrer);
                    for(String n: Utils.getQueryParameterNames(referrerUri)) {
                        params.putString("referrer__"+n, referrerUri.getQueryParameter(n));
                    }
                }
                else {
                    // An empty or missing referrer records only a false flag.
                    params.putString("Contains referrer", String.valueOf(false));
                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged, and params keep whatever was added before it.
            ExceptionHandler.logException(ex);
        }
    }
}
