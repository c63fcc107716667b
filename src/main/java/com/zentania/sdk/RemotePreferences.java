package com.zentania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A preferences file whose values other SDK apps send in by broadcast.
 */
class RemotePreferences {

    /**
     * Every put goes into this one editor; nothing reaches the file until commit.
     */
    private final SharedPreferences.Editor editor;

    RemotePreferences(String prefsName, Context context) {
        editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    }

    /**
     * Each put returns this, so a chain of puts can end in one commit.
     */
    RemotePreferences put(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    RemotePreferences put(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    RemotePreferences put(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    RemotePreferences put(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    RemotePreferences put(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    /**
     * Writes synchronously and returns false when the write fails.
     */
    boolean commit() {
        return editor.commit();
    }
}
