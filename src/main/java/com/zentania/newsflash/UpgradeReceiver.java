/*
 * Writes a debug log line when it receives the package-replaced broadcast and ignores every other
 * action. The received context and intent are kept in fields that nothing else in the class reads.
 */
package com.zentania.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs when the application package has been replaced.
 */
public class UpgradeReceiver extends BroadcastReceiver {

    private Context mContext;
    private Intent mIntent;

    /**
     * @see BroadcastReceiver#onReceive
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            log("Broadcast Received PACKAGE_REPLACED");
        }
    }

    private void log(String message) {
        // The log tag is the fixed prefix joined to the simple class name "UpgradeReceiver".
        Log.d("facebook| " + UpgradeReceiver.class.getSimpleName(), message);
    }

}
