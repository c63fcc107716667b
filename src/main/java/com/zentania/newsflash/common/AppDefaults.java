/*
 * Holds the app's debug level: 20 until init reads the "debug_level" integer resource, with 20 as
 * that lookup's fallback. If the lookup throws, the exception is logged and the current value
 * stays.
 */
package com.zentania.newsflash.common;

import android.content.Context;

public class AppDefaults {

    public static int debugLevel = 20;

    public static void init(Context context) {
        try {
            debugLevel = Utils.getIntegerResource("debug_level", 20, context);
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }
}
