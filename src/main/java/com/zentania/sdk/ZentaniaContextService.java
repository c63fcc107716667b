/*
 * Foreground service that keeps itself alive and passes screen state and start extras to a
 * ContextSessionManager. The first start command runs initialize, which creates a main-looper
 * handler and the session manager, registers a screen on/off receiver, enters the foreground, and
 * builds a PendingIntent that restarts this service with the "iap" extra. A keep-alive chain keeps
 * pushing a one-shot alarm for that PendingIntent into the future, so the alarm fires only if the
 * chain stalls. Starts with a null intent or the iap extra refresh the session and may stop the
 * service; other starts hand their extras to the session manager. onDestroy runs shutdown, which
 * undoes initialize and resets the static flags.
 */
package com.zentania.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

/**
 * 
 * Listens to intents from Android and updates Zentania behavior.
 *
 */
public final class ZentaniaContextService extends Service {
    private final static String EXTRA_IAP = "iap";
    private final static int NOTIFICATION_ID = 7116613;

    /**
     * These flags are static, so they are shared by every instance in the process; started is read
     * and set under the lock.
     */
    private static boolean stopped = false;
    private static boolean started = false;
    private static final Object lock = new Object();

    private boolean screenOn = true;
    private BroadcastReceiver screenReceiver;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private ContextSessionManager sessionManager;
    private Context context;
    /**
     * Passed as the token to both the handler's post and removal calls, so both refer to the same
     * group of keep-alive posts.
     */
    private final Object keepAliveToken = new Object();
    private DelayedHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup runs on the first start command rather than in onCreate; the locked flag keeps
        // later starts from registering the receiver again or starting a second keep-alive chain.
        synchronized (lock) {
            if (!started) {
                started = true;
                log("<146>");
                initialize();
            }
        }
        
        // The system passes a null intent when it restarts a START_STICKY service, and the alarm's
        // PendingIntent carries iap=true. For example, an alarm firing takes this branch, while a
        // start carrying other extras goes to handleExtras.
        if (intent == null || intent.getBooleanExtra(EXTRA_IAP, false)) {
            sessionManager.refresh();
            
            ServiceMessenger.update(context);
            
            if (intent == null) {
                log("<147>");
            } else if (intent.getBooleanExtra(EXTRA_IAP, false)) {
                log("<148>");
            } else {
                log("<149>");
            }

            // START_NOT_STICKY together with stopSelf keeps the system from recreating the service
            // once the session manager reports it should stop.
            if (sessionManager.shouldStop()) {
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            log("<150>");
            sessionManager.handleExtras(intent.getExtras());
        }

        return START_STICKY;
    }

    private void initialize() {
        context = getApplicationContext();
        if (this.handler == null) {
            handler = new DelayedHandler(Looper.getMainLooper());
        }

        sessionManager = new ContextSessionManager(context);

        // Screen on/off broadcasts reach only receivers registered from code, so this filter is
        // registered at runtime instead of in the manifest.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        context.registerReceiver(screenReceiver, screenStateFilter);

        Utils2.startForegroundCompat(this, NOTIFICATION_ID);

        // The poke intent restarts this same service, limited to this package. Request code 0 with
        // FLAG_UPDATE_CURRENT yields one reusable PendingIntent, so each setAlarm replaces the
        // earlier alarm rather than adding another.
        Intent inAppPoke = new Intent(this, ZentaniaContextService.class);
        inAppPoke.setPackage(context.getPackageName());
        inAppPoke.putExtra(EXTRA_IAP, true);

        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmIntent = PendingIntent.getService(context, 0, inAppPoke, PendingIntent.FLAG_UPDATE_CURRENT);

        rescheduleAlarm();
        stopped = false;
    }

    /**
     * Cancels the alarm and keep-alive posts before stopping, so nothing re-arms a restart.
     * Clearing started lets a later start command run initialize again.
     */
    private void shutdown() {
        cancelAlarm();

        stopForeground(true);
        stopSelf();

        if (handler != null) {
            handler.finish();
            handler = null;
        }

        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (sessionManager != null) {
            sessionManager.release();
        }

        started = false;
        stopped = true;
    }

    @Override
    public void onDestroy() {
        log("<151>");
        shutdown();

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        log("<152>");

        super.onCreate();
    }

    private void rescheduleAlarm() {
        // Cancelling first clears any existing keep-alive before a new one starts, so only one
        // chain of posts is active.
        cancelAlarm();
        log("<153>");
        postKeepAlive();
    }

    private void cancelAlarm() {
        log("<154>");
        Runnable cancelOperation = new Runnable() {
            @Override
            public void run() {
                if (alarmManager != null && alarmIntent != null) {
                    alarmManager.cancel(alarmIntent);
                }
            }
        };

        // Pending keep-alive posts are removed before the alarm is cancelled, so a queued post
        // cannot re-arm the alarm right after the cancel.
        if (handler != null) {
            handler.removeAllPostsFromQueue(keepAliveToken);
        }

        cancelOperation.run();
    }

    // Sets the alarm now and re-arms itself every 4 seconds while the handler lives
    private void postKeepAlive() {
        setAlarm();
        if (handler != null) {
            handler.clearAndPost(new Runnable() {
                @Override
                public void run() {
                    postKeepAlive();
                }
            }, 4000, keepAliveToken);
        }   
    }

    private void setAlarm() {
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so an alarm that comes due while the device sleeps waits
        // until it wakes. Example: a keep-alive at t=0 sets the alarm for t=10s, and the post at
        // t=4s moves it to t=14s, so it fires only after about 10 seconds without a keep-alive.
        manager.set(AlarmManager.RTC,
                System.currentTimeMillis() + 10000, alarmIntent);
    }

    /**
     * Returns true when the service is not declared. When it is declared, the result is true only
     * if its manifest process name equals the package name plus the configured suffix; a failed
     * lookup or a null ServiceInfo gives false.
     */
    static boolean hasExpectedProcess(Context context) {
        boolean result = true;

        if (isEnabled(context)) {
            PackageManager pm = context.getPackageManager();
            ComponentName component = new ComponentName(context,
                    ZentaniaContextService.class);

            ServiceInfo serviceInfo = null;
            try {
                serviceInfo = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            if (serviceInfo != null) {
                String processName = getProcessName(context);
                if (!TextUtils.equals(serviceInfo.processName, processName)) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    static String getProcessName(Context context) {
        return context.getPackageName() + SdkConstants.ContextServiceProcess.processSuffix;
    }

    static boolean isEnabled(Context context) {
        return Utils2.isServiceDeclared(context, ZentaniaContextService.class);
    }

    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is nulled in shutdown, so broadcasts that arrive after teardown are
            // ignored.
            if (screenReceiver == null) {
                log("<156>");
                return;
            }

            String intentAction = null;
            if (intent != null && intent.getAction() != null) {
                intentAction = intent.getAction();
            }

            if (intentAction != null) {
                log("<157>" + intentAction);
                if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    log("<158>");
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    // PowerManager confirms the actual screen state before screenOn and the
                    // session are updated, so an off broadcast that arrives after the screen has
                    // turned on again is only logged.
                    if (!powerManager.isScreenOn()) {
                        screenOn = false;
                        sessionManager.onScreenOff();
                    } else {
                        log("<159>");
                    }
                } else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                    log("<160>");
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    if (powerManager.isScreenOn()) {
                        screenOn = true;
                        sessionManager.onScreenOn();
                    } else {
                        log("<161>");
                    }
                }
            }
        }
    }

    void log(String msg) {
        Utils2.logTagged("<155>", msg);
    }
}
