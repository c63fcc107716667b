package com.zentania.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Carries app events to ZentaniaContextService (in its own process) as service start extras.
 */
final class ServiceMessenger {

    /**
     * Extra key that carries the message code in the service intent.
     */
    static final String WHAT = "com.zentania.sdk.what";

    private ServiceMessenger() {
    }

    /**
     * Only apps with a context filter are tracked by the context service.
     */
    static boolean shouldSend(AppEntry entry) {
        return entry != null && entry.app != null && entry.app.contextFilter != null;
    }

    static void sendMessage(Context context, int what, Bundle data) {
        // While the context service is disabled, messages are dropped, not queued.
        if (!ZentaniaContextService.isEnabled(context)) {
            return;
        }
        Intent intent = new Intent(context, ZentaniaContextService.class);
        intent.putExtras(data);
        // WHAT is put after the data, so a data entry under the same key is overwritten.
        intent.putExtra(WHAT, what);
        context.startService(intent);
    }

    static void sendEmptyMessage(Context context, int what) {
        sendMessage(context, what, new Bundle());
    }

    /**
     * Asks every SDK app to send its tracked mini apps again.
     */
    static void update(Context context) {
        ArrayList<String> packages = Utils2.getSdkPackageNames(context);
        // The own package is added when missing, so this app flushes too, and only once.
        if (!packages.contains(context.getPackageName())) {
            packages.add(context.getPackageName());
        }
        for (String packageName : packages) {
            Intent intent = new Intent(SdkConstants.ACTION_NAME);
            intent.putExtra(SdkConstants.PayloadKeys.commandKey, SdkConstants.ActionNames.flushSessionsCommand);
            // An explicit component for each package, so each app's own receiver gets the
            // broadcast.
            intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
            context.sendBroadcast(intent);
        }
    }
}
