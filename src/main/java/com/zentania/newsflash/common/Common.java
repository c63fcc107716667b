/*
 * Static helpers shared across the app: they order articles by date, manage the floating bubble
 * and its badge through the Zentania mini-app API, post the app's system notifications, and build
 * image, promo and shortened links. Showing or changing the bubble first checks whether the app
 * may draw overlays. When it may not, all mini apps are removed and a notification that opens
 * MainScreen is posted instead. The bubble's mini-app id is kept through Api. The first
 * showZentaniaBubble call creates a bubble and saves its id, and later calls find the bubble by
 * that id and update it in place.
 */
package com.zentania.newsflash.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.floaters.b4f.R;
import com.zentania.newsflash.AppConsts;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.common.asynctasks.UrlShortenerTask;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.dialogs.EnableOverlayDialog;
import com.zentania.newsflash.common.dialogs.IOnDialogResult;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;
import com.zentania.sdk.ZentaniaPersistentMiniApp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Common {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void forceRTLIfSupported(Activity activity) {
    }

    /**
     * Clears ViewConfiguration's private sHasPermanentMenuKey flag by reflection, so the device is
     * treated as having no hardware menu key. Any exception, such as the field being absent on a
     * platform version, is swallowed, and the call then changes nothing.
     */
    public static void forceOverflowMenuButton(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    /**
     * Sorts the list in place, newest first, by the date getArticleSortDate picks for sortMethod.
     * Dates 5, 9 and 7 come out as 9, 7, 5. Equal dates keep their relative order, because
     * Collections.sort is stable.
     */
    public static void sortArticles(final int sortMethod, List<? extends Article> articles) {
        Collections.sort(articles, new Comparator<Article>() {

            @Override
            public int compare(Article article1, Article article2) {
                long d1 = getArticleSortDate(sortMethod, article1);
                long d2 = getArticleSortDate(sortMethod, article2);
                // A smaller date returns 1 and so sorts later, which gives descending order.
                if (d1 < d2)
                    return 1;
                else if (d1 > d2)
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Only sortMethod 2 is special: it always uses publishDate. Every other value falls to the
     * default branch, where pushed articles use arrivalDate instead.
     */
    private static long getArticleSortDate(int sortMethod, Article article) {
        long date;
        switch (sortMethod) {
            default:
                if (article.isPush)
                    date = article.arrivalDate;//arrival date is for pushed articles
                else
                    date = article.publishDate; // others use publish date
                break;
            case 2:
                date = article.publishDate;
                break;
        }
        return date;
    }

    /**
     * Always uses the three-minute snooze, since dismissNotNow is false.
     */
    public static void showZentaniaBubble(String notificationText, boolean updateBadge, Api api, ApplicationContext context, int notificationBadgeNumber) {
        showZentaniaBubble(notificationText, updateBadge, api, context, notificationBadgeNumber, false);
    }

    /**
     * With updateBadge false, the badge argument is 0. Otherwise it is 1, so each call adds one
     * to the stored mini app's badge, or starts a new bubble's badge at 1.
     */
    public static void showZentaniaBubble(String notificationText, Api api, ApplicationContext context, boolean updateBadge) {

        if (!Utils.canDrawOverlays(context)) {
            //remove old bubble
            Zentania.getInstance(context).removeAllMiniApps();
            Common.addEnableFloatingAlertsNotification(context);
        } else {
            if (updateBadge) {
                Common.showZentaniaBubble(notificationText, true, api, context, 1);
            } else
                Common.showZentaniaBubble(notificationText, false, api, context, 0);
        }

    }

    /**
     * Creates the bubble when the id saved in Api has no live mini app, and otherwise updates that
     * one. Size, opacity, lock-screen flag and snooze are reapplied from Api in both branches, and
     * the badge is capped at 99.
     */
    public static void showZentaniaBubble(String notificationText, boolean updateBadge, Api api, ApplicationContext context, int notificationBadgeNumber, boolean dismissNotNow) {
        if (!Utils.canDrawOverlays(context)) {
            //remove old bubble
            Zentania.getInstance(context).removeAllMiniApps();
            Common.addEnableFloatingAlertsNotification(context);
        } else {

            Zentania zentania = Zentania.getInstance(context);
            ZentaniaPersistentMiniApp bubble;

            long id = api.getLastZentaniaMiniAppId();
            int lockScreenAvailability = (!api.getShouldShowOnLockScreen()) ? ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN : ZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN;
            // dismissNotNow turns the snooze off.
            long notificationSnoozeDuration = (dismissNotNow) ? 0 : 3 * DateUtils.MINUTE_IN_MILLIS;
            // A null result means no bubble exists under the saved id, for instance before the
            // first call, so a new one is built.
            if (zentania.getMiniApp(id) == null) {
                bubble = new ZentaniaPersistentMiniApp(context, new Intent(context, FloatingMainActivity.class));
                // Maps Api's bubble size onto a range of 10 to 50. A setting of 50 gives 10 +
                // (int)(0.5 * 40) = 30, and 100 gives 50.
                bubble.setBubbleSize(10 + (int) ((api.getBubbleSize() / 100f) * 40f));
                bubble.setIconOpacity(api.getIconOpacity());
                bubble.setLockScreenAvailability(lockScreenAvailability);
                bubble.notificationSnoozeDuration = notificationSnoozeDuration;
                // getIdentifier returns 0 when no drawable of that name exists, and setIcon is
                // then skipped.
                int resId = context.getResources().getIdentifier("bubble_icon", "drawable", context.getPackageName());
                if (resId != 0)
                    bubble.setIcon(context, resId);
                // For a new bubble, the text is set only when the user setting allows it; the
                // update branch below sets any non-null text regardless of that setting.
                if (api.getShouldShowNotificationText())
                    bubble.notificationText = notificationText;
                bubble.contentTitle = context.getResources().getString(R.string.app_name);
                bubble.bubbleBackgroundColor = context.getResources().getColor(R.color.bubble_color);

                // A new bubble starts at the given badge number, capped at 99. Without updateBadge
                // the badge field is not set here.
                if (updateBadge) {
                    if (notificationBadgeNumber <= 99)
                        bubble.notificationBadgeNumber = notificationBadgeNumber;
                    else
                        bubble.notificationBadgeNumber = 99;
                }
                bubble.allowUserToDismiss(true);
                // addMiniApp returns the new id, which is saved so the next call takes the update
                // branch instead of making a second bubble.
                id = zentania.addMiniApp(bubble);
                api.saveLastZentaniaMiniAppId(id);
            } else {
                // The saved id must refer to a ZentaniaPersistentMiniApp, which is the only kind
                // this method adds.
                bubble = (ZentaniaPersistentMiniApp) zentania.getMiniApp(id);
                bubble.setBubbleSize(10 + (int) ((api.getBubbleSize() / 100f) * 40f));
                bubble.setIconOpacity(api.getIconOpacity());
                bubble.setLockScreenAvailability(lockScreenAvailability);
                bubble.notificationSnoozeDuration = notificationSnoozeDuration;

                // New text is pushed with updateMiniAppAndNotify, while a badge-only change uses
                // updateMiniApp. Badge sums are capped, so 95 + 7 gives 99, not 102.
                if (notificationText != null) {
                    bubble.notificationText = notificationText;
                    if (updateBadge) {
                        if (bubble.notificationBadgeNumber + notificationBadgeNumber <= 99)
                            bubble.notificationBadgeNumber += notificationBadgeNumber;
                        else
                            bubble.notificationBadgeNumber = 99;
                    }
                    zentania.updateMiniAppAndNotify(id, bubble);
                } else if (updateBadge) {
                    if (bubble.notificationBadgeNumber + notificationBadgeNumber <= 99)
                        bubble.notificationBadgeNumber += notificationBadgeNumber;
                    else
                        bubble.notificationBadgeNumber = 99;
                    zentania.updateMiniApp(id, bubble);
                }
            }
        }
    }

    /**
     * With updateIfExists false, the badge always rises by one, with no cap. With it true, the
     * badge moves only when it is already between 1 and 98: 0 stays 0, 5 becomes 6, and 99 stays
     * 99. A missing mini app is ignored.
     */
    public static void incrementZentaniaNotificationBadge(boolean updateIfExists, long id, Context context) {

        if (!Utils.canDrawOverlays(context)) {
            //remove old bubble
            Zentania.getInstance(context).removeAllMiniApps();
            Common.addEnableFloatingAlertsNotification(ApplicationContext.get(context));
        } else {

            Zentania zentania = Zentania.getInstance(context);
            ZentaniaMiniApp app = zentania.getMiniApp(id);
            if (app != null) {
                if ((updateIfExists && app.notificationBadgeNumber > 0 && app.notificationBadgeNumber < 99) || (!updateIfExists)) {
                    app.notificationBadgeNumber++;
                    zentania.updateMiniApp(id, app);
                }
            }
        }
    }

    /**
     * Lowers the badge by one but never below 0. A missing mini app or a zero badge leaves
     * everything as it is.
     */
    public static void decrementZentaniaNotificationBadge(long id, Context context) {

        if (!Utils.canDrawOverlays(context)) {
            //remove old bubble
            Zentania.getInstance(context).removeAllMiniApps();
            Common.addEnableFloatingAlertsNotification(ApplicationContext.get(context));
        } else {

            Zentania zentania = Zentania.getInstance(context);
            ZentaniaMiniApp app = zentania.getMiniApp(id);
            if (app != null && app.notificationBadgeNumber > 0) {
                app.notificationBadgeNumber--;
                zentania.updateMiniApp(id, app);
            }
        }


    }

    /**
     * True only when a mini app exists under this id and its badge is above 0. Unlike the update
     * methods, this makes no overlay check.
     */
    public static boolean isZentaniaNotificationBadgeExists(long id, Context context) {
        Zentania zentania = Zentania.getInstance(context);
        ZentaniaMiniApp app = zentania.getMiniApp(id);
        return (app != null) && app.notificationBadgeNumber > 0;
    }

    /**
     * True when any mini app exists, not only one with a particular id.
     */
    public static boolean isZentaniaBubbleExists(Context context) {
        Zentania zentania = Zentania.getInstance(context);
        return zentania.getAllMiniApps().size() > 0;
    }

    /**
     * Returns the A/B testing value stored in Api, and on first use generates it and stores it
     * together with its type. If generation yields null, nothing is saved and null is returned, so
     * the next call tries again.
     */
    public static String getABTestingValue(ApplicationContext context) {
        String abTesting = Api.getInstance(context).getABTestingValue();
        if (abTesting == null) {
            abTesting = AppUtils.generateAbTesting(context);
            if (abTesting != null) {
                Api.getInstance(context).setABTestingType(AppConsts.AB_TESTING_TYPE);
                Api.getInstance(context).setABTestingValue(abTesting);
            }
        }
        return abTesting;
    }

    public static void releaseMopubImageCache() {
    }

    /**
     * Builds a test article from JSON with the current time as id and date, marks it as a test,
     * and passes it through the same ArticleHandler path as real articles. The clock is read
     * separately for id, date and arrivalDate, so these may differ by a few milliseconds.
     */
    public static void generateTestArticle(ApplicationContext context) {
        Article article =
                Article.fromJson(" { \"id\" : \"" + System.currentTimeMillis() + "\"" +
                                ", \"date\" : " + System.currentTimeMillis() +
                                ", \"title\" : \"" + context.getString(R.string.test_newsflash) +
                                "\", \"content\" : \"" + context.getString(R.string.test_newsflash) +
                                "\", \"test\" : true }"
                );
        article.arrivalDate = System.currentTimeMillis();
        article.isTest = true;
        ArticleHandler articleHandler = new ArticleHandler(context);
        articleHandler.handleArticle(article);
    }

    /**
     * Wraps the link in an image-resizing proxy URL sized to the device width, with the
     * URL-encoded original as both source and fallback. If encoding throws, the stack trace is
     * printed and the link is returned unchanged.
     */
    static String scaleImageLink(Context context, String link) {
        int width = Utils.getDeviceWidth(context);
        try {
            String encodedLink = URLEncoder.encode(link, "utf-8");
            return "https://images1-focus-opensocial.googleusercontent.com/gadgets/proxy?url=" + encodedLink + "&container=focus&resize_w=" + width + "&resize_w=" + width + "&refresh=31536000&no_expand=1&rewriteMime=image/*&fallback_url=" + encodedLink;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return link;
    }


    /**
     * Opens the promo link built from a string resource plus a package name.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application context
     * rather than an Activity.
     */
    public static void openPromoAppLink(ApplicationContext context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.zentania_app_promo) + "com.floaters.b4f"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Facebook providers require API level 15 or later.
     */
    public static boolean isFbSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isTwitterSupported() {
        return false;
    }

    public static boolean isFeedlySupported() {
        return false;
    }

    static void addChannelNotification(ApplicationContext context, String channelTitle, String customProvidersAction) {
        addChannelNotification(context, channelTitle, customProvidersAction, null);
    }

    /**
     * Posts a notification offering to add the named channel, with Approve and Cancel actions that
     * broadcast to AddProvidersBroadcastReceiver. Approve and a tap on the body send
     * customProvidersAction, while Cancel sends evt7. Without a logo, the app icon is decoded as
     * the large icon. The fixed id means a newer channel notification replaces an older one.
     */
    static void addChannelNotification(ApplicationContext context, String channelTitle, String customProvidersAction, Bitmap logo) {

        String contentText = context.getString(R.string.click_to_add_channel, channelTitle, context.getString(R.string.app_name));

        Bitmap largeIcon = null;
        if (logo == null)
            largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
        else
            largeIcon = logo;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(channelTitle)
                .setContentText(contentText)
                .setTicker(contentText)
                .setVibrate(new long[0])
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.gen_primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText)
                                .setBigContentTitle(null)
                );

        // Only these two actions get high priority, and only from API 16, where notification
        // priority exists.
        if ((TextUtils.equals(customProvidersAction, "com.zentania.newsflash.common.evt4") ||
                TextUtils.equals(customProvidersAction, "com.zentania.newsflash.common.evt8")
        )
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // From Lollipop on, the launcher icon set above is replaced by a dedicated small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(com.zentania.newsflash.R.drawable.notification);

        //Add action: cancel
        Intent dismissIntent = new Intent(context,
                AddProvidersBroadcastReceiver.class);
        dismissIntent.setAction("com.zentania.newsflash.common.evt7");


        //Add action: ok
        Intent okIntent = new Intent(context, AddProvidersBroadcastReceiver.class);
        okIntent.setAction(customProvidersAction);

        // Both PendingIntents share request code 0 but carry different actions, so they stay
        // distinct. FLAG_ONE_SHOT lets each fire only once.
        PendingIntent pIntentOk = PendingIntent.getBroadcast(context, 0, okIntent,
                PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pIntentDismiss = PendingIntent.getBroadcast(context, 0,
                dismissIntent, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.setContentIntent(pIntentOk);
        notificationBuilder.addAction(com.zentania.newsflash.R.drawable.ic_notification_ok,
                context.getString(R.string.approve), pIntentOk);
        notificationBuilder.addAction(com.zentania.newsflash.R.drawable.ic_notification_cancel,
                context.getString(R.string.cancel), pIntentDismiss);

        // Get an instance of the Notification manager
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(415893, notificationBuilder.build());
    }

    /**
     * Shortens the link in two rounds. If the first result differs from link, its code after the
     * fixed shortener prefix becomes the goid parameter of a deep link. That deep link is then
     * shortened in turn on the UI thread, and its result goes to callback. If the first result
     * equals link, callback gets it directly and no second round runs.
     */
    static void shortenUrl(final String link, final Activity activity, final UrlShortenerTask.IOnPostExecute callback) {
        new UrlShortenerTask(activity, new UrlShortenerTask.IOnPostExecute() {

            @Override
            public void onPostExecute(final String shortUrl) {
                if (!TextUtils.equals(shortUrl, link)) {
                    final String deepLink =
                            "http://links.example/article?goid="
                                    + shortUrl.substring("http://goo.gl/".length());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UrlShortenerTask(activity, callback).run(deepLink);
                        }
                    });
                } else {
                    callback.onPostExecute(shortUrl);
                }
            }
        }).run(link);
    }

    /**
     * Shows the enable-overlay dialog only when overlays are not yet allowed, and returns it;
     * otherwise it returns null without showing anything. On approve, it opens the system overlay
     * settings, shows a hint toast half a second later, and then forwards to listener, which may
     * be null.
     */
    static EnableOverlayDialog showEnableFloatingNotificationsDialog(final Activity activity, int requestCode, final IOnDialogResult listener) {

        EnableOverlayDialog enableOverlayDialog = null;

        if (!Utils.canDrawOverlays(activity)) {

            enableOverlayDialog = new EnableOverlayDialog(activity, new IOnDialogResult() {
                @Override
                public void onApprove() {
                    Utils.gotoManageOverlayScreen(activity);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, SharedAppUtils.get().getEnableOverlayDrawHint(activity), Toast.LENGTH_LONG).show();
                        }
                    }, 500);

                    if (listener != null)
                        listener.onApprove();
                }

                @Override
                public void onCancel() {
                    if (listener != null)
                        listener.onCancel();
                }
            });

            enableOverlayDialog.showDlg();
        }
        return enableOverlayDialog;
    }

    /**
     * Posts a high-priority notification asking the user to enable floating notifications. Its
     * fixed id makes repeated calls replace a single notification, and setOnlyAlertOnce keeps a
     * repost from alerting again while the notification is still shown.
     */
    static void addEnableFloatingAlertsNotification(ApplicationContext context) {

        String contentText = context.getString(R.string.press_to_enable_floating_notifications);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentText)
                .setTicker(contentText)
                .setVibrate(new long[0])
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.gen_primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText)
                                .setBigContentTitle(null)
                );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(com.zentania.newsflash.R.drawable.notification);

        notificationBuilder.setOnlyAlertOnce(true);

        Intent i = new Intent(context, MainScreen.class);

        // TaskStackBuilder adds MainScreen's declared parents ahead of it, so Back from the opened
        // screen walks up that stack.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(MainScreen.class);
        taskStackBuilder.addNextIntent(i);
        notificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // Get an instance of the Notification manager
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(22243, notificationBuilder.build());
    }

}
