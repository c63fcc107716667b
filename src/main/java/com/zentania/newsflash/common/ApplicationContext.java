/*
 * Lazily creates one process-wide ContextWrapper around the application context. The first get
 * call wraps base.getApplicationContext(), and every later call returns that same instance
 * whatever context it is passed. The synchronized get creates it once even under concurrent calls.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.ContextWrapper;

public class ApplicationContext extends ContextWrapper {

    private static ApplicationContext instance;

    private ApplicationContext(Context context) {
        super(context);
    }

    public static synchronized ApplicationContext get(Context base) {
        if (instance == null) {
            instance = new ApplicationContext(base.getApplicationContext());
        }
        return instance;
    }
}
