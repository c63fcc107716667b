package com.zentania.sdk;

import android.content.Context;

/**
 * Holds a mini app for building a system notification that opens the mini app's content intent.
 */
public class ZentaniaNotificationHelper {

    final ZentaniaMiniApp app;
    final Context context;

    public ZentaniaNotificationHelper(ZentaniaMiniApp app, Context context) {
        this.app = app;
        this.context = context.getApplicationContext();
    }
}
