/*
 * Bound service that the MiniAppManager singleton relies on for a window manager and display
 * updates. On its first creation it attaches the system WindowManager to the manager and records
 * the current orientation. Configuration changes compare against that stored orientation to decide
 * whether the manager's UI deadline is extended, and low-memory callbacks are forwarded to the
 * manager. In-process clients reach the service object through LocalBinder.
 */
package com.zentania.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * Service that displays and controls the mini apps.
 * 
 * @see com.zentania.sdk.ZentaniaContextService
 */
public final class ZentaniaAppService extends Service {
    final static int SERVICE_ID = 2873818;

    private static boolean created = false;
    private static final Object lock = new Object();

    private final IBinder binder = new LocalBinder();
    private MiniAppManager manager;
    private int orientation;
    private WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The static flag, checked under the lock, makes initialize run once until onDestroy
        // clears it; a repeated onCreate while the flag is set skips both super.onCreate and
        // initialization.
        synchronized (lock) {
            if (!created) {
                super.onCreate();
                created = true;
                log("<152>");
                initialize();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log("<146>");
        // START_STICKY asks the system to recreate the service after its process is killed; no
        // work happens here beyond logging.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    private void initialize() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        manager = MiniAppManager.getInstance(this.getApplicationContext());
        manager.attachWindowManager(windowManager);
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real rotation, for example portrait to landscape, extends the UI deadline, while
        // the display scale is refreshed on every configuration change, including ones that keep
        // the orientation.
        if (newConfig.orientation != orientation) {
            manager.extendUiDeadline();
        }

        orientation = newConfig.orientation;
        manager.refreshDisplayScale();

        log("<281>");
    }

    @Override
    public void onDestroy() {
        log("<151>");
        created = false;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        manager.markLowMemory();
    }

    /**
     * Lets clients that bind within the same process call getService and use this service instance
     * directly.
     */
    class LocalBinder extends Binder {
        public ZentaniaAppService getService() {
            return ZentaniaAppService.this;
        } 
    }

    static boolean isDeclared(Context context) {
        return Utils2.isServiceDeclared(context, ZentaniaAppService.class);
    }

    void log(String msg) {
        Utils2.logTagged("<282>", msg);
    }
}
