/*
 * Restarts background polling after boot and handles two alarm actions. On boot, it restarts
 * custom-provider polling and offer providers. The evt1 action logs, resets a stored alarm time to
 * 0, restarts polling and starts CustomProvidersService. The evt6 action does the same for offer
 * providers and starts OfferProvidersService. Any other action is ignored.
 */
package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class CommonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            Api.getInstance(ApplicationContext.get(context)).startCustomProvidersPolling();
            Api.getInstance(ApplicationContext.get(context)).startOfferProviders();
        } else if (TextUtils.equals(intent.getAction(), "com.floaters.b4f.evt1")) {
            logDebug("Check custom providers");
            Api.getInstance(ApplicationContext.get(context)).setNextAlarmTime(17003, 0);
            Api.getInstance(ApplicationContext.get(context)).startCustomProvidersPolling();
            context.startService(new Intent(context, CustomProvidersService.class));
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
            logDebug("Offer providers service");
            Api.getInstance(ApplicationContext.get(context)).setNextAlarmTime(17001, 0);
            Api.getInstance(ApplicationContext.get(context)).startOfferProviders();
            context.startService(new Intent(context, OfferProvidersService.class));
        }
    }

    private static void logDebug(String log) {
        Utils.d(log, CommonBroadcastReceiver.class.getSimpleName());
    }

}
