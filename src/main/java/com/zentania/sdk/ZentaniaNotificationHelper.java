package com.zentania.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Holds a mini app for building a system notification that opens the mini app's content intent.
 */
public class ZentaniaNotificationHelper {

    final ZentaniaMiniApp app;
    final Context context;

    public ZentaniaNotificationHelper(ZentaniaMiniApp app, Context context) {
        this.app = app;
        // The application context is held, so the helper does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a notification with the mini app's title and text. Tapping it opens the mini app.
     */
    public Notification build() {
        // The app id, cast to int, is the request code, so each mini app gets its own pending
        // intent; ids equal in their low 32 bits share one. FLAG_UPDATE_CURRENT refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) app.appId, app.getContentIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once tapped; the small icon is the application's
        // icon.
        return new Notification.Builder(context).setContentTitle(app.contentTitle).setContentText(app.contentText)
                .setSmallIcon(context.getApplicationInfo().icon).setContentIntent(contentIntent).setAutoCancel(true)
                .build();
    }
}
