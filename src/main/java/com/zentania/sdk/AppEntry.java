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

    static Bundle toBundle(AppEntry entry) {
        ZentaniaMiniApp app = entry.app;
        Bundle b = new Bundle();
        b.putLong(SdkConstants.PayloadKeys.appIdKey, entry.appId);
        b.putByteArray(SdkConstants.PayloadKeys.iconKey, app.icon);
        b.putInt(SdkConstants.PayloadKeys.bubbleBackgroundColorKey, app.bubbleBackgroundColor);
        b.putInt(SdkConstants.PayloadKeys.iconOpacityKey, app.iconOpacity);
        b.putInt(SdkConstants.PayloadKeys.bubbleSizeKey, app.bubbleSize);
        b.putString(SdkConstants.PayloadKeys.contentTitleKey, toString(app.contentTitle));
        b.putString(SdkConstants.PayloadKeys.contentTextKey, toString(app.contentText));
        b.putString(SdkConstants.PayloadKeys.notificationTextKey, toString(app.notificationText));
        b.putInt(SdkConstants.PayloadKeys.badgeNumberKey, app.notificationBadgeNumber);
        b.putLong(SdkConstants.PayloadKeys.whenKey, app.when != null ? app.when.getTime() : 0L);
        b.putInt(SdkConstants.PayloadKeys.lockScreenAvailabilityKey, app.lockScreenAvailability);
        b.putBoolean(SdkConstants.PayloadKeys.dismissibleKey, app.dismissible);
        b.putLong(SdkConstants.PayloadKeys.snoozeDurationKey, app.notificationSnoozeDuration);
        b.putString(SdkConstants.PayloadKeys.contentIntentUriKey, app.contentIntent != null ? app.contentIntent.toUri(Intent.URI_INTENT_SCHEME) : null);
        b.putString(SdkConstants.PayloadKeys.classNameKey, app.className);
        b.putString(SdkConstants.PayloadKeys.appPackageKey, app.packageName);
        b.putInt(SdkConstants.PayloadKeys.typeKey, app.type);
        if (app.contextFilter != null) {
            b.putInt(SdkConstants.PayloadKeys.filterModeKey, app.contextFilter.mode);
            b.putStringArrayList(SdkConstants.PayloadKeys.filterPatternsKey, new ArrayList<String>(app.contextFilter.patterns));
            b.putStringArrayList(SdkConstants.PayloadKeys.filterLabelsKey, new ArrayList<String>(app.contextFilter.labels));
        }
        b.putBoolean(SdkConstants.PayloadKeys.startedKey, entry.started);
        b.putLong(SdkConstants.PayloadKeys.lastUsedKey, entry.lastUsed != null ? entry.lastUsed.getTime() : 0L);
        b.putBoolean(SdkConstants.PayloadKeys.launchingKey, entry.launching);
        b.putInt(SdkConstants.PayloadKeys.alertModeKey, app.alertMode);
        return b;
    }

    static AppEntry fromBundle(Bundle b) {
        AppEntry entry = new AppEntry();
        ZentaniaMiniApp app = new ZentaniaMiniApp();
        entry.appId = app.appId = b.getLong(SdkConstants.PayloadKeys.appIdKey);
        app.icon = b.getByteArray(SdkConstants.PayloadKeys.iconKey);
        app.bubbleBackgroundColor = b.getInt(SdkConstants.PayloadKeys.bubbleBackgroundColorKey);
        app.iconOpacity = b.getInt(SdkConstants.PayloadKeys.iconOpacityKey, -1);
        app.bubbleSize = b.getInt(SdkConstants.PayloadKeys.bubbleSizeKey);
        app.contentTitle = b.getString(SdkConstants.PayloadKeys.contentTitleKey);
        app.contentText = b.getString(SdkConstants.PayloadKeys.contentTextKey);
        app.notificationText = b.getString(SdkConstants.PayloadKeys.notificationTextKey);
        app.notificationBadgeNumber = b.getInt(SdkConstants.PayloadKeys.badgeNumberKey);
        long when = b.getLong(SdkConstants.PayloadKeys.whenKey);
        app.when = when != 0 ? new Date(when) : null;
        app.lockScreenAvailability = b.getInt(SdkConstants.PayloadKeys.lockScreenAvailabilityKey);
        app.dismissible = b.getBoolean(SdkConstants.PayloadKeys.dismissibleKey, true);
        app.notificationSnoozeDuration = b.getLong(SdkConstants.PayloadKeys.snoozeDurationKey);
        String uri = b.getString(SdkConstants.PayloadKeys.contentIntentUriKey);
        if (uri != null) {
            try {
                app.contentIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Utils2.logThrowable(e);
            }
        }
        app.className = b.getString(SdkConstants.PayloadKeys.classNameKey);
        app.packageName = b.getString(SdkConstants.PayloadKeys.appPackageKey);
        app.type = b.getInt(SdkConstants.PayloadKeys.typeKey);
        if (b.containsKey(SdkConstants.PayloadKeys.filterPatternsKey)) {
            app.contextFilter = new OpenFilterList();
            app.contextFilter.mode = b.getInt(SdkConstants.PayloadKeys.filterModeKey);
            app.contextFilter.patterns.addAll(b.getStringArrayList(SdkConstants.PayloadKeys.filterPatternsKey));
            app.contextFilter.labels.addAll(b.getStringArrayList(SdkConstants.PayloadKeys.filterLabelsKey));
        }
        entry.app = app;
        entry.started = b.getBoolean(SdkConstants.PayloadKeys.startedKey);
        entry.lastUsed = new Date(b.getLong(SdkConstants.PayloadKeys.lastUsedKey));
        entry.launching = b.getBoolean(SdkConstants.PayloadKeys.launchingKey);
        app.alertMode = b.getInt(SdkConstants.PayloadKeys.alertModeKey);
        return entry;
    }

    private static String toString(CharSequence text) {
        return text != null ? text.toString() : null;
    }
}
