package com.zentania.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This class is the main interface between apps and Zentania.
 * <p>
 * <ul>
 *	 <li>To allow communication with Zentania, call {@link #getInstance(Context)}.
 * 	 <li>To make your mini app visible in Zentania, call {@link #addMiniApp(ZentaniaMiniApp)} and than call
 * 	 {@link #showMiniApp(long)} when your mini is finally ready to be shown to your users.
 *	 <li>To notify Zentania that you mini app updated its content, call {@link #updateMiniAppAndNotify(long, ZentaniaMiniApp)}.
 *	 <li>To update your mini app without notifying your users, call {@link #updateMiniApp(long, ZentaniaMiniApp)}.
 * 	 <li>To remove your app from Zentania, call {@link #removeMiniApp(long)}.
 * 	 <li>To retrieve an updated copy of your mini app, call {@link #getMiniApp(long)}.
 * 	 <li>To build a notification specific for your mini-app, use {@link #buildNotification(long)}.
 * </ul>
 * </p>
 * @see com.zentania.sdk.ZentaniaMiniApp
 * @see com.zentania.sdk.ZentaniaNotificationHelper
 */
public final class Zentania {

    /**
     * Guards creation of the single instance in getInstance.
     */
    private static final Object lock = new Object();

    /**
     * This class contains various 'Consts'.
     */
    public static class Consts {
        public static final String USER_REMOVED_MINI_APP = "com.zentania.sdk.USER_REMOVED_MINI_APP";

        public static final String APP_ID = "com.zentania.sdk.APP_ID";

        public static final String CONTEXT_PACKAGE = "com.zentania.sdk.contextPackage";
	}
    
    private static Zentania instance = null;

    private ActivityTracker registry;
    private MiniAppManager manager;
    private Context context;
    private Preferences store;

    /**
     * Only the application context is kept, so the singleton never holds on to the caller's
     * activity. Error reporting is set up first and the manager last.
     */
    private Zentania(Context context) {
        this.context = context.getApplicationContext();
        ErrorReporter.init(this.context, true);
        store = Preferences.getInstance(this.context);
        registry = new ActivityTracker(this.context);
        registry.init();
        showInvalidKeyNotification();
        manager = MiniAppManager.getInstance(this.context, false, true);
    }

    /**
     * With a valid key nothing happens. Otherwise an ongoing notification is posted on the main
     * thread after 500 ms.
     */
    private void showInvalidKeyNotification() {
        boolean isValidKey = PlatformChecks.hasValidApiKey(context);
        if (!isValidKey) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String tickerText = null;
                    String title = null;
                    // The wording separates a key that is present but rejected from one that is
                    // missing.
                    if (PlatformChecks.hasApiKey(context)) {
                        tickerText = "Running zentania with an invalid api key. Contact help@vendor.example to get a valid key";
                        title = "Invalid Zentania API key";
                    } else {
                        tickerText = "Running zentania without a api key. Contact help@vendor.example to get a valid key";
                        title = "Missing Zentania API key";
                    }
                    String appName = null;
                    try {
                        appName = context.getString(context.getApplicationInfo().labelRes);
                    } catch (Exception e) {
                        // the app label is optional, fall back to the package name
                    }
                    // Also covers a label that resolves to an empty string, not only a failed
                    // lookup.
                    if (TextUtils.isEmpty(appName)) {
                        appName = context.getPackageName();
                    }

                    CharSequence contentText = (CharSequence) (appName + " - Contact help@vendor.example to get a valid api key");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/api-key"));
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                    // request code and intent.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification notification = null;
                    // The three API-level branches don't overlap, so exactly one assigns the
                    // notification. Below 11 it uses the legacy constructor, 11 to 15 use
                    // Builder.getNotification(), and 16 and up use BigTextStyle so the long text
                    // can expand.
                    if (Build.VERSION.SDK_INT < 11) {
                        notification = new Notification(android.R.drawable.ic_dialog_alert,
                                tickerText, System.currentTimeMillis());
                        notification.setLatestEventInfo(context, title, contentText, contentIntent);
                    }

                    if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 16) {
                        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                                .setContentText(contentText).setTicker(tickerText).setContentIntent(contentIntent)
                                .setSmallIcon(android.R.drawable.ic_dialog_alert);
                        notification = builder.getNotification();
                    }

                    if (Build.VERSION.SDK_INT >= 16) {
                        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                                .setContentText(contentText).setTicker(tickerText).setContentIntent(contentIntent)
                                .setSmallIcon(android.R.drawable.ic_dialog_alert);
                        notification = new Notification.BigTextStyle(builder).bigText(contentText).build();
                    }
                    if (notification != null) {
                        // This assigns rather than ORs, so ongoing is the only flag and the user
                        // cannot swipe the notification away.
                        notification.flags = Notification.FLAG_ONGOING_EVENT;
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed id means a repeated post replaces the earlier notification
                        // instead of stacking.
                        notificationManager.notify(34050, notification);
                    }
                }
            }, 500);
        }
    }

    /**
     * This is the method used to initialize Zentania. Use this method to generate a pointer to the SDK class.
     * 
     * @param context
     *            the Context onto which Zentania will be initialized.
     * @return <code>Zentania</code> instance.
     */

    public static Zentania getInstance(Context context) {
        // Only the first caller's context is used. Later calls return the existing instance
        // whatever context they pass.
        synchronized (lock) {
            if (instance == null) {
                instance = new Zentania(context);
            }
        }
        return instance;
    }

    /**
     * Adds the <code>MiniApp</code> to Zentania.
     * 
     * @param app
     *            <code>MiniApp</code> object.
     * @return Id of the added mini app.
     * @see #removeMiniApp(long)
     * @see #updateMiniApp(long, ZentaniaMiniApp)
     * @see #showMiniApp(long)
     */
    public long addMiniApp(ZentaniaMiniApp app) {
        registry.checkNewApp(app);
        registry.checkApp(app);
        // Unlike the update methods, this passes the caller's own object, not a copy. Both
        // registry checks run before the manager sees it.
        return manager.addMiniApp(app);
    }

    /**
     * Removes the mini app from Zentania.
     * 
     * @param appId
     *            The mini app id. You will get this id when calling {@link #addMiniApp(ZentaniaMiniApp)}.
     * @see #addMiniApp(ZentaniaMiniApp)
     * @see #updateMiniApp(long, ZentaniaMiniApp)
     */
    public void removeMiniApp(long appId) {
        manager.removeApp(appId, true, false);
    }

    /**
     * Removes all of your mini apps from Zentania.
     * @see #addMiniApp(ZentaniaMiniApp)
     */
    public void removeAllMiniApps() {
        manager.removeAllApps();
    }

    /**
     * Notifies Zentania that the mini app is ready to be presented, should be called if and only if {@link #addMiniApp(ZentaniaMiniApp)} has been called.
     * @param appId
     *            the id of the mini app, received from Zentania while calling {@link #addMiniApp(ZentaniaMiniApp)}.
     */
    public void showMiniApp(long appId) {
        manager.confirmAppReady(appId);
    }

    /**
     * Package-private and not part of the public API.
     */
    void refresh() {
        manager.sendTestPing();
    }

    /**
     * Retrieves the list of the mini apps current registered by your app.
     * 
     * @return List of mini apps.
     */
    public ArrayList<ZentaniaMiniApp> getAllMiniApps() {
        return manager.getMiniApps();
    }

    /**
     * Retrieves the notification badge of the chosen mini app.
     * 
     * @param appId
     *            The mini app id which the badge is to be retrieved.
     * @return Current badge count of the mini app.
     */
    public int getMiniAppNotificationBadge(long appId) {
        return manager.getBadgeCount(appId);
    }

    /**
     * Retrieves the current status of a specific mini app.
     * 
     * @param appId
     *            The mini app id to retrieve.
     * @return {@link ZentaniaMiniApp} object.
     */
    public ZentaniaMiniApp getMiniApp(long appId) {
        return manager.getMiniApp(appId);
    }

    /**
     * Updates the mini app content without notifying the user.
     * 
     * @param appId
     *            The mini app id received while calling {@link #addMiniApp(ZentaniaMiniApp)}.
     * @param app
     *            The new mini app data. You can use {@link #getMiniApp(long)} to retrieve the old data.
     * @return True if the mini app update has succeeded.
     * @see #addMiniApp(ZentaniaMiniApp)
     * @see #getMiniApp(long)
     * @see #removeMiniApp(long)
     */
    public boolean updateMiniApp(long appId, ZentaniaMiniApp app) {
        registry.checkApp(app);
        // The manager receives a copy, so the caller can keep editing its object after this call.
        return manager.updateApp(appId, new ZentaniaMiniApp(app), false);
    }

    /**
     * Updates the mini app content and notifies the user about the update.
     * 
     * @param appId
     *            The mini app id received while creating the mini app.
     * @param app
     *            The new mini app data. You can use {@link #getMiniApp(long)} to retrieve the old data.
     * @return True if the mini app update has succeeded.
     * @see #addMiniApp(ZentaniaMiniApp)
     * @see #getMiniApp(long)
     * @see #removeMiniApp(long)
     * @see #updateMiniApp(long, ZentaniaMiniApp)
     */
    public boolean updateMiniAppAndNotify(long appId, ZentaniaMiniApp app) {
        registry.checkApp(app);
        // Same as updateMiniApp except the last argument, which is true here.
        return manager.updateApp(appId, new ZentaniaMiniApp(app), true);
    }

    /**
     * Creates a notification helper for an existing mini app.
     * 
     * @param appId
     *            The mini app id received while creating the mini app.
     * @return An instance of the ZentaniaNotificationHelper class related to the mini app, or null if there is no
     *         mini app with this id.
     * @see com.zentania.sdk.ZentaniaNotificationHelper
     */
    
    public ZentaniaNotificationHelper buildNotification(long appId) {
        ZentaniaMiniApp app = manager.getMiniApp(appId);
        // An unknown id gives null, not an exception.
        return app != null ? new ZentaniaNotificationHelper(app, context) : null;
    }

    /**
     * Returns the id of the mini app that is currently visible.
     * 
     * @return The visible mini app id.
     */
    public long getVisibleAppId() {
        return manager.getFocusedAppId();
    }
}
