package com.zentania.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Runs in the context service: keeps the context-filtered mini apps of every SDK app and tells an
 * app's ZentaniaReceiver when one of its mini apps' contexts comes up (tcc1) or ends (tcc2).
 */
class ContextSessionManager {

    private final Context context;
    private final Hashtable<Long, AppEntry> entries = new Hashtable<Long, AppEntry>();
    private final HashSet<Long> active = new HashSet<Long>();
    private boolean paused = false;

    ContextSessionManager(Context context) {
        this.context = context;
    }

    void handleExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        switch (extras.getInt(ServiceMessenger.WHAT)) {
            case 601:
                AppEntry entry = AppEntry.fromBundle(extras);
                entries.put(entry.appId, entry);
                break;
            case 602:
                long appId = extras.getLong(SdkConstants.PayloadKeys.appIdKey);
                entries.remove(appId);
                active.remove(appId);
                break;
            case 603:
                entries.clear();
                active.clear();
                break;
            default:
                break;
        }
        refresh();
    }

    /**
     * Compares the foreground app (and, for browsers, the last visited URL) with each filter.
     */
    void refresh() {
        if (paused || entries.isEmpty()) {
            return;
        }
        ComponentName top = Utils2.getTopActivity(context);
        String packageName = top != null ? top.getPackageName() : null;
        for (AppEntry entry : entries.values()) {
            OpenFilterList filter = entry.app.contextFilter;
            String url = Preferences.isBrowserSession(entry) ? Utils2.getLastBrowserEntry(context) : null;
            boolean matches = filter != null && filter.matches(packageName, url);
            if (matches && active.add(entry.appId)) {
                Intent intent = command(entry, SdkConstants.ActionNames.contextEnteredCommand);
                intent.putExtra(SdkConstants.PayloadKeys.contextPackageKey, packageName);
                intent.putExtra(SdkConstants.PayloadKeys.contextUrlKey, url);
                context.sendBroadcast(intent);
            } else if (!matches && active.remove(entry.appId)) {
                context.sendBroadcast(command(entry, SdkConstants.ActionNames.contextLeftCommand));
            }
        }
    }

    private Intent command(AppEntry entry, String command) {
        Intent intent = new Intent(SdkConstants.ACTION_NAME);
        intent.putExtra(SdkConstants.PayloadKeys.commandKey, command);
        intent.putExtra(SdkConstants.PayloadKeys.appIdKey, entry.appId);
        intent.setComponent(new ComponentName(entry.app.packageName, ZentaniaReceiver.class.getName()));
        return intent;
    }

    boolean shouldStop() {
        return entries.isEmpty();
    }

    void onScreenOff() {
        paused = true;
    }

    void onScreenOn() {
        paused = false;
        refresh();
    }

    void release() {
        entries.clear();
        active.clear();
    }
}
