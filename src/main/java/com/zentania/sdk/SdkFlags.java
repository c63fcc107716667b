package com.zentania.sdk;

import android.content.Context;

/**
 * Persisted SDK state flags.
 */
final class SdkFlags {

    private SdkFlags() {
    }

    static void setEnabled(Context context, boolean enabled) {
        // apply writes to disk later; the in-memory value changes at once.
        context.getSharedPreferences("zentania_flags", Context.MODE_PRIVATE).edit()
                .putBoolean(SdkConstants.SharedPrefKeys.enabledKey, enabled).apply();
    }
}
