package com.zentania.sdk;

import android.content.Context;

/**
 * SDK settings and the rules that decide when a mini app's bubble shows.
 */
class Preferences {

    private static Preferences instance;

    private Preferences() {
    }

    /**
     * The context is not used; every caller gets the one shared instance, which holds no state.
     */
    static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * Whether the bubble shows now. An app with a context filter is shown by the context service
     * when its context comes up; others show unless the lock screen setting excludes the current
     * screen state.
     */
    static boolean shouldOpen(Context context, AppEntry entry) {
        if (entry.app.contextFilter != null) {
            return false;
        }
        boolean locked = Utils2.isKeyguardLocked(context);
        int availability = entry.app.getLockScreenAvailability();
        // On the lock screen only the not-available flag hides the bubble; off it, only the
        // lock-screen-only flag does. Any other value shows in both states.
        if (locked) {
            return availability != ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
        }
        return availability != ZentaniaMiniApp.FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN;
    }

    /**
     * Whether the app's context is a browser.
     */
    static boolean isBrowserSession(AppEntry entry) {
        // The label match is case-sensitive.
        return entry.app.contextFilter != null
                && entry.app.contextFilter.labels.contains("Browser Application");
    }
}
