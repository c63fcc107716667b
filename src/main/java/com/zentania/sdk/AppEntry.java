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

    private static final String P = "com.zentania.sdk.p";

    static Bundle toBundle(AppEntry entry) {
        ZentaniaMiniApp app = entry.app;
        Bundle b = new Bundle();
        b.putLong(P + 1, entry.appId);
        b.putByteArray(P + 5, app.icon);
        b.putInt(P + 6, app.bubbleBackgroundColor);
        b.putInt(P + 7, app.iconOpacity);
        b.putInt(P + 8, app.bubbleSize);
        b.putString(P + 9, toString(app.contentTitle));
        b.putString(P + 10, toString(app.contentText));
        b.putString(P + 11, toString(app.notificationText));
        b.putInt(P + 12, app.notificationBadgeNumber);
        b.putLong(P + 13, app.when != null ? app.when.getTime() : 0L);
        b.putInt(P + 14, app.lockScreenAvailability);
        b.putBoolean(P + 15, app.dismissible);
        b.putLong(P + 16, app.notificationSnoozeDuration);
        b.putString(P + 17, app.contentIntent != null ? app.contentIntent.toUri(Intent.URI_INTENT_SCHEME) : null);
        b.putString(P + 18, app.className);
        b.putString(P + 21, app.packageName);
        b.putInt(P + 32, app.type);
        if (app.contextFilter != null) {
            b.putInt(P + 34, app.contextFilter.mode);
            b.putStringArrayList(P + 35, new ArrayList<String>(app.contextFilter.patterns));
            b.putStringArrayList(P + 42, new ArrayList<String>(app.contextFilter.labels));
        }
        b.putBoolean(P + 43, entry.started);
        b.putLong(P + 44, entry.lastUsed != null ? entry.lastUsed.getTime() : 0L);
        b.putBoolean(P + 45, entry.launching);
        b.putInt(P + 46, app.alertMode);
        return b;
    }

    static AppEntry fromBundle(Bundle b) {
        AppEntry entry = new AppEntry();
        ZentaniaMiniApp app = new ZentaniaMiniApp();
        entry.appId = app.appId = b.getLong(P + 1);
        app.icon = b.getByteArray(P + 5);
        app.bubbleBackgroundColor = b.getInt(P + 6);
        app.iconOpacity = b.getInt(P + 7, -1);
        app.bubbleSize = b.getInt(P + 8);
        app.contentTitle = b.getString(P + 9);
        app.contentText = b.getString(P + 10);
        app.notificationText = b.getString(P + 11);
        app.notificationBadgeNumber = b.getInt(P + 12);
        long when = b.getLong(P + 13);
        app.when = when != 0 ? new Date(when) : null;
        app.lockScreenAvailability = b.getInt(P + 14);
        app.dismissible = b.getBoolean(P + 15, true);
        app.notificationSnoozeDuration = b.getLong(P + 16);
        String uri = b.getString(P + 17);
        if (uri != null) {
            try {
                app.contentIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Utils2.logThrowable(e);
            }
        }
        app.className = b.getString(P + 18);
        app.packageName = b.getString(P + 21);
        app.type = b.getInt(P + 32);
        if (b.containsKey(P + 35)) {
            app.contextFilter = new OpenFilterList();
            app.contextFilter.mode = b.getInt(P + 34);
            app.contextFilter.patterns.addAll(b.getStringArrayList(P + 35));
            app.contextFilter.labels.addAll(b.getStringArrayList(P + 42));
        }
        entry.app = app;
        entry.started = b.getBoolean(P + 43);
        entry.lastUsed = new Date(b.getLong(P + 44));
        entry.launching = b.getBoolean(P + 45);
        app.alertMode = b.getInt(P + 46);
        return entry;
    }

    private static String toString(CharSequence text) {
        return text != null ? text.toString() : null;
    }
}
