package com.zentania.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the registered mini apps across process restarts (one Base64 Bundle per app id).
 */
class AppStore {

    private final SharedPreferences prefs;

    AppStore(Context context) {
        // The key is the app id in decimal, and the value is a Base64 string of the marshalled
        // Bundle.
        prefs = context.getSharedPreferences("zentania_apps", Context.MODE_PRIVATE);
    }

    void save(AppEntry entry) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(AppEntry.toBundle(entry));
            // commit() writes before returning, so the entry is stored once save returns.
            prefs.edit().putString(String.valueOf(entry.appId),
                    Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).commit();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Overwrites the whole stored entry, the same as save.
     */
    void update(AppEntry entry) {
        save(entry);
    }

    void remove(long appId) {
        prefs.edit().remove(String.valueOf(appId)).commit();
    }

    void updateBadge(long appId, int badge) {
        // A missing or unreadable entry leaves nothing to update.
        AppEntry entry = read(prefs.getString(String.valueOf(appId), null));
        if (entry != null) {
            entry.app.notificationBadgeNumber = badge;
            save(entry);
        }
    }

    /**
     * All stored apps.
     */
    ArrayList<AppEntry> loadAll() {
        ArrayList<AppEntry> result = new ArrayList<AppEntry>();
        // Every key in this file is read as an app; unreadable values are skipped.
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            AppEntry entry = read((String) stored.getValue());
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The stored apps that survive a reboot: the persistent ones.
     */
    ArrayList<AppEntry> load() {
        ArrayList<AppEntry> result = new ArrayList<AppEntry>();
        for (AppEntry entry : loadAll()) {
            // load and clear use the same test, type 3, so together they split the stored apps.
            if (entry.app.type == 3) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Drops the stored apps that do not survive a reboot.
     */
    void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // All removals share one editor and one commit.
        for (AppEntry entry : loadAll()) {
            if (entry.app.type != 3) {
                editor.remove(String.valueOf(entry.appId));
            }
        }
        editor.commit();
    }

    void clearAll() {
        prefs.edit().clear().commit();
    }

    private static AppEntry read(String data) {
        if (data == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is rewound before reading.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(AppStore.class.getClassLoader());
            return AppEntry.fromBundle(bundle);
        } catch (RuntimeException e) {
            Utils2.logThrowable(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
