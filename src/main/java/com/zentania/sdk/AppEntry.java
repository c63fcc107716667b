package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * One registered mini app at run time, and its Bundle form (sent to the UI and context services,
 * and stored by AppStore). p45 (launching) asks the UI service to show the notification text.
 */
class AppEntry {

    long appId;
    ZentaniaMiniApp app;
    boolean started;
    long sessionToken;
    Date createdAt;
    Date lastUsed;
    boolean awaitingAck;
    boolean launching;
    Intent lastIntent;
    boolean focused;
    Hashtable<Integer, Handler> handlers;

    /**
     * sessionToken, createdAt, awaitingAck, lastIntent, focused and handlers are not written, so
     * they come back as defaults after a round trip.
     */
    static Bundle toBundle(AppEntry entry) {
        ZentaniaMiniApp app = entry.app;
        Bundle bundle = new Bundle();
        bundle.putLong(SdkConstants.PayloadKeys.appIdKey, entry.appId);
        bundle.putByteArray(SdkConstants.PayloadKeys.iconKey, app.icon);
        bundle.putInt(SdkConstants.PayloadKeys.bubbleBackgroundColorKey, app.bubbleBackgroundColor);
        bundle.putInt(SdkConstants.PayloadKeys.iconOpacityKey, app.iconOpacity);
        bundle.putInt(SdkConstants.PayloadKeys.bubbleSizeKey, app.bubbleSize);
        // Stored as plain Strings, so any styling spans are lost.
        bundle.putString(SdkConstants.PayloadKeys.contentTitleKey, toString(app.contentTitle));
        bundle.putString(SdkConstants.PayloadKeys.contentTextKey, toString(app.contentText));
        bundle.putString(SdkConstants.PayloadKeys.notificationTextKey, toString(app.notificationText));
        bundle.putInt(SdkConstants.PayloadKeys.badgeNumberKey, app.notificationBadgeNumber);
        // A null when is written as 0, and fromBundle reads 0 back as null, so a time of exactly 0
        // returns as null.
        bundle.putLong(SdkConstants.PayloadKeys.whenKey, app.when != null ? app.when.getTime() : 0L);
        bundle.putInt(SdkConstants.PayloadKeys.lockScreenAvailabilityKey, app.lockScreenAvailability);
        bundle.putBoolean(SdkConstants.PayloadKeys.dismissibleKey, app.dismissible);
        bundle.putLong(SdkConstants.PayloadKeys.snoozeDurationKey, app.notificationSnoozeDuration);
        // The content intent travels as an intent: URI string, and fromBundle parses it back.
        bundle.putString(SdkConstants.PayloadKeys.contentIntentUriKey, app.contentIntent != null ? app.contentIntent.toUri(Intent.URI_INTENT_SCHEME) : null);
        bundle.putString(SdkConstants.PayloadKeys.classNameKey, app.className);
        bundle.putString(SdkConstants.PayloadKeys.appPackageKey, app.packageName);
        bundle.putInt(SdkConstants.PayloadKeys.typeKey, app.type);
        // The filter keys are written only when a filter exists; fromBundle tests the patterns key
        // to tell.
        if (app.contextFilter != null) {
            bundle.putInt(SdkConstants.PayloadKeys.filterModeKey, app.contextFilter.mode);
            // Copied into ArrayLists because Bundle stores string lists only as ArrayList.
            bundle.putStringArrayList(SdkConstants.PayloadKeys.filterPatternsKey, new ArrayList<String>(app.contextFilter.patterns));
            bundle.putStringArrayList(SdkConstants.PayloadKeys.filterLabelsKey, new ArrayList<String>(app.contextFilter.labels));
        }
        bundle.putBoolean(SdkConstants.PayloadKeys.startedKey, entry.started);
        // A null lastUsed is written as 0, which fromBundle reads back as the epoch date, not as
        // null.
        bundle.putLong(SdkConstants.PayloadKeys.lastUsedKey, entry.lastUsed != null ? entry.lastUsed.getTime() : 0L);
        bundle.putBoolean(SdkConstants.PayloadKeys.launchingKey, entry.launching);
        bundle.putInt(SdkConstants.PayloadKeys.alertModeKey, app.alertMode);
        return bundle;
    }

    static AppEntry fromBundle(Bundle bundle) {
        AppEntry entry = new AppEntry();
        ZentaniaMiniApp app = new ZentaniaMiniApp();
        // The id is set on both the entry and the app.
        entry.appId = app.appId = bundle.getLong(SdkConstants.PayloadKeys.appIdKey);
        app.icon = bundle.getByteArray(SdkConstants.PayloadKeys.iconKey);
        app.bubbleBackgroundColor = bundle.getInt(SdkConstants.PayloadKeys.bubbleBackgroundColorKey);
        // A missing opacity reads as -1, not 0. A missing dismissible reads as true; other missing
        // numbers read as 0.
        app.iconOpacity = bundle.getInt(SdkConstants.PayloadKeys.iconOpacityKey, -1);
        app.bubbleSize = bundle.getInt(SdkConstants.PayloadKeys.bubbleSizeKey);
        app.contentTitle = bundle.getString(SdkConstants.PayloadKeys.contentTitleKey);
        app.contentText = bundle.getString(SdkConstants.PayloadKeys.contentTextKey);
        app.notificationText = bundle.getString(SdkConstants.PayloadKeys.notificationTextKey);
        app.notificationBadgeNumber = bundle.getInt(SdkConstants.PayloadKeys.badgeNumberKey);
        long when = bundle.getLong(SdkConstants.PayloadKeys.whenKey);
        app.when = when != 0 ? new Date(when) : null;
        app.lockScreenAvailability = bundle.getInt(SdkConstants.PayloadKeys.lockScreenAvailabilityKey);
        app.dismissible = bundle.getBoolean(SdkConstants.PayloadKeys.dismissibleKey, true);
        app.notificationSnoozeDuration = bundle.getLong(SdkConstants.PayloadKeys.snoozeDurationKey);
        String uri = bundle.getString(SdkConstants.PayloadKeys.contentIntentUriKey);
        if (uri != null) {
            try {
                // A URI that can't be parsed is logged, and contentIntent stays null.
                app.contentIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Utils2.logThrowable(e);
            }
        }
        app.className = bundle.getString(SdkConstants.PayloadKeys.classNameKey);
        app.packageName = bundle.getString(SdkConstants.PayloadKeys.appPackageKey);
        app.type = bundle.getInt(SdkConstants.PayloadKeys.typeKey);
        if (bundle.containsKey(SdkConstants.PayloadKeys.filterPatternsKey)) {
            app.contextFilter = new OpenFilterList();
            app.contextFilter.mode = bundle.getInt(SdkConstants.PayloadKeys.filterModeKey);
            app.contextFilter.patterns.addAll(bundle.getStringArrayList(SdkConstants.PayloadKeys.filterPatternsKey));
            app.contextFilter.labels.addAll(bundle.getStringArrayList(SdkConstants.PayloadKeys.filterLabelsKey));
        }
        entry.app = app;
        entry.started = bundle.getBoolean(SdkConstants.PayloadKeys.startedKey);
        entry.lastUsed = new Date(bundle.getLong(SdkConstants.PayloadKeys.lastUsedKey));
        entry.launching = bundle.getBoolean(SdkConstants.PayloadKeys.launchingKey);
        app.alertMode = bundle.getInt(SdkConstants.PayloadKeys.alertModeKey);
        return entry;
    }

    private static String toString(CharSequence text) {
        return text != null ? text.toString() : null;
    }
}
