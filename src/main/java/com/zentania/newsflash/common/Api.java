/*
 * Keeps the app's persistent state in one process-wide instance built over several named
 * PersistentData stores: general settings, enabled fixed providers, saved and deleted articles,
 * per-provider timestamps and custom providers. Most members are typed getters and setters over
 * fixed keys in the general store, each write chained as put(...).apply(). The article methods
 * keep the saved set near 100 entries and record a provider's cleared time whenever its articles
 * are dropped. Provider lookups combine the static Providers map, a raw JSON list filtered by the
 * user's country and languages, and custom providers cached in memory. The link methods send an
 * ArticleLink to an in-app handler, the internal reader, the Facebook app or an external browser,
 * sometimes after an interstitial ad.
 */
package com.zentania.newsflash.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.fasterxml.jackson.jr.ob.JSON;
import com.floaters.b4f.R;
import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.AppConsts;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.BuildConfig;
import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.UpdateDialog;
import com.zentania.newsflash.common.dialogs.WhatsNew;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Api {

    /**
     * Static, so it is shared by every caller. openLinkWithInterstitial sets it while an ad is
     * shown, and openLink clears it on entry; pendingLinkTime records when it was set.
     */
    public static ArticleLink pendingArticleLink = null;
    public static long pendingLinkTime = 0;

    /**
     * Used to open every store, to reach system services and resources, and as the target when
     * starting activities and services.
     */
    protected ApplicationContext context;

    /**
     * The constructor opens each store under its own name. lastTwitterIdPrefs is the exception: it
     * is opened lazily on first use.
     */
    PersistentData enabledProviderPrefs;
    PersistentData articlePrefs;
	PersistentData deletedArticlePrefs;
    PersistentData pushReceivedPrefs;
    PersistentData latestArticleTimePrefs;
    PersistentData clearedArticleTimePrefs;
    protected PersistentData generalPrefs;

    /**
     * Stays null until getCustomProviders builds it from customProvidersPrefs. setCustomProviders
     * resets it to null. addCustomProvider and removeCustomProvider change it only when it has
     * already been built.
     */
    private Hashtable<String, ProviderData> customProvidersCache;
    /**
     * Keyed by providerId. Only readFixedProviders(false) fills it, and entries are added but
     * never removed, so it holds the last full parse.
     */
    private Hashtable<String, ProviderData> fixedProvidersCache;
    PersistentData customProvidersPrefs;

    /**
     * The static instance is guarded by lock. Only the first call to getInstance creates it.
     */
    private static Api instance = null;
    private static final Object lock = new Object();

	final long refreshInterval = DateUtils.HOUR_IN_MILLIS * 3; // Every three hours
    /**
     * A value of -1 means not yet computed. getIconOpacity resolves the default once per instance
     * and keeps it here.
     */
    private int iconOpacityCache = -1;

    /**
     * Protected, so callers go through getInstance and subclasses can extend it. All stores except
     * lastTwitterIdPrefs are opened here, before any getter can run.
     */
    protected Api (ApplicationContext appContext) {
        this.context = appContext;

        generalPrefs = new PersistentData("prf1", context);
        enabledProviderPrefs = new PersistentData("prf3", context);
        articlePrefs = new PersistentData("prf2", context);
		deletedArticlePrefs = new PersistentData("prf4", context);
        pushReceivedPrefs = new PersistentData("prf5", context);
        latestArticleTimePrefs = new PersistentData("prf6", context);
        clearedArticleTimePrefs = new PersistentData("prf7", context);
        customProvidersPrefs = new PersistentData("prf8", context);
        // latestCrawledTimePrefs is declared further down, next to its methods, but it has to be
        // opened here because the crawled-time methods use it without a null check.
        latestCrawledTimePrefs = new PersistentData("prf9", context);
    }

    /**
     * The instance is created inside the lock, so two threads racing on the first call still get
     * one instance. The appContext given on the first call is kept, and later arguments are
     * ignored.
     */
    public static Api getInstance (ApplicationContext appContext) {
        synchronized (lock) {
            if (instance == null) {
                instance = new Api(appContext);
            }
        }
        return instance;
    }

    /**
     * put returns the store, so the write can be persisted by chaining apply().
     */
    public void setShouldSoundNotification (boolean soundNotification) {
        generalPrefs.put("com.floaters.b4f.gnrlprf4", soundNotification).apply();
    }

    public void setShouldUseInternalBrowser(boolean useInternalBrowser) {
        generalPrefs.put("com.floaters.b4f.gnrlprf53", useInternalBrowser).apply();
    }

    /**
     * Defaults to false, so sound stays off until the user turns it on.
     */
    public boolean getShouldSoundNotification() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf4", false);
    }

    public void setShouldShowArticleImages(boolean showArticleImages) {
        generalPrefs.put("com.floaters.b4f.gnrlprf39", showArticleImages).apply();
    }

    public boolean getShouldShowArticleImages() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf39", true);
    }

    public void setShouldShowNotificationText(boolean showNotificationText) {
        generalPrefs.put("com.floaters.b4f.gnrlprf19", showNotificationText).apply();
    }

    public boolean getShouldShowNotificationText() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf19", true);
    }

    public void setShouldShowBubbleBadge(boolean showBubbleBadge) {
        generalPrefs.put("com.floaters.b4f.gnrlprf21", showBubbleBadge).apply();
    }

    public boolean getShouldShowBubbleBadge() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf21", true);
    }

    public void setShouldUseZentania(boolean useZentania) {
        generalPrefs.put("com.floaters.b4f.gnrlprf10", useZentania).apply();
    }

    public boolean getShouldShowOnLockScreen() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf52", true);
    }

    public void setShouldShowOnLockScreen(boolean showOnLockScreen) {
        generalPrefs.put("com.floaters.b4f.gnrlprf52", showOnLockScreen).apply();
    }

    public boolean getShouldFetchFbPersonalData() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf68", true);
    }

    public void setShouldFetchFbPersonalData(boolean fetchFbPersonalData) {
        generalPrefs.put("com.floaters.b4f.gnrlprf68", fetchFbPersonalData).apply();
    }

    /**
     * Stores the level as given, with no range check. getVolumeLevel returns 99 when nothing has
     * been stored.
     */
    public void setVolumeLevel (int volumeLevel) {
        generalPrefs.put("com.floaters.b4f.gnrlprf22", volumeLevel).apply();
    }

    public int getVolumeLevel() {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf22", 99);
    }

    /**
     * Defaults to 38 until a size is stored.
     */
    public int getBubbleSize() {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf46", 38);
    }

    public void setBubbleSize(int bubbleSize) {
        generalPrefs.put("com.floaters.b4f.gnrlprf46", bubbleSize).apply();
    }

    /**
     * A stored user value always wins. Without one, the default is the A/B value when the test
     * type is "Icon Opacity" and the value parses as an int; otherwise it is the integer resource
     * default_icon_opacity, falling back to 51. Example: type "Icon Opacity" with value "70" gives
     * 70. Value "abc" throws inside the try, so the resource default is used.
     */
    public int getIconOpacity() {
        if (iconOpacityCache < 0) {
            if (TextUtils.equals(getABTestingType(), "Icon Opacity")) {
                String abTestingValue = Common.getABTestingValue(context);
                try  {
                    if (abTestingValue != null) {
                        iconOpacityCache = Integer.parseInt(Common.getABTestingValue(context));
                    }
                    else {
                        iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
                    }
                } catch (Exception e) {
                    iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
                }
            }
            else {
                iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
            }
        }
        // Only the default is cached. The stored user value is still read on every call, so a
        // later setIconOpacity takes effect at once.
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf47", iconOpacityCache);
    }

    public void setIconOpacity(int iconOpacity) {
        generalPrefs.put("com.floaters.b4f.gnrlprf47", iconOpacity).apply();
    }

    public boolean getShouldUseZentania() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf10", true);
    }

    public boolean getShouldUseInternalBrowser() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf53", true);
    }

    public void setNotificationFrequency (long frequency) {
        generalPrefs.put("com.floaters.b4f.gnrlprf34", frequency).apply();
    }

    /**
     * Defaults to 0 unless a "Notification Frequency" A/B test supplies a value. The value comes
     * from Common.getABTestingValue and is parsed with Long.parseLong outside any try, so a
     * non-numeric value throws NumberFormatException to the caller.
     */
    public long getNotificationFrequency() {
        long freq = 0;
        if (TextUtils.equals(getABTestingType(), "Notification Frequency") && Common.getABTestingValue(context) != null) {
            freq = Long.parseLong(Common.getABTestingValue(context));
        }
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf34", freq);
    }

    public void setABTestingType(String type) {
        generalPrefs.put("com.floaters.b4f.gnrlprf49", type).apply();
    }

    /**
     * Defaults to AppConsts.placeholder, so the comparisons against named test types in
     * getIconOpacity and getNotificationFrequency fail until a type is stored.
     */
    public String getABTestingType() {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf49", AppConsts.placeholder);
    }

    public void setABTestingValue(String value) {
        generalPrefs.put("com.floaters.b4f.gnrlprf29", value).apply();
    }

    /**
     * Returns null when nothing is stored. The A/B reads in this class go through
     * Common.getABTestingValue rather than this getter.
     */
    public String getABTestingValue() {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf29", null);
    }

    public void setLastNotificationTime (long time) {
        generalPrefs.put("com.floaters.b4f.gnrlprf35", time).apply();
    }

    public long getLastNotificationTime() {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf35", 0);
    }

    /**
     * Skips the write when the count is already zero, which avoids a needless apply on every call.
     */
    public void clearNumberOfSkippedNotifications () {
        if (getNumberOfSkippedNotifications() != 0) {
            setNumberOfSkippedNotifications(0);
        }
    }

    public void setNumberOfSkippedNotifications (int value) {
        generalPrefs.put("com.floaters.b4f.gnrlprf37", value).apply();
    }

    public int getNumberOfSkippedNotifications() {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf37", 0);
    }

    public void setSoundCode (int sound) {
        generalPrefs.put("com.floaters.b4f.gnrlprf11", sound).apply();
    }

    public int getSoundCode() {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf11", 1);
    }

    public void setShouldVibrate (boolean vibrate) {
        generalPrefs.put("com.floaters.b4f.gnrlprf13", vibrate).apply();
    }

    public boolean getShouldVibrate () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf13", false);
    }

    public void setShouldOverrideRingerMode (boolean override) {
        generalPrefs.put("com.floaters.b4f.gnrlprf14", override).apply();
    }

    public boolean getShouldOverrideRingerMode () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf14", false);
    }

    public void setShouldShowNotifications (boolean show) {
        generalPrefs.put("com.floaters.b4f.gnrlprf18", show).apply();
    }

    public boolean getShouldShowNotifications () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf18", true);
    }

	void setInstallReferrer (String referrer) {
		generalPrefs.put("com.floaters.b4f.gnrlprf48", referrer).apply();
	}
	
	public String getInstallReferrer () {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf48", null);
	}
	
	/**
	 * Stores the ReferrerData's toString form. A null argument writes null under the key, and
	 * getReferrerData treats that the same as nothing stored.
	 */
	void setReferrerData (ReferrerData referrerData) {
        if (referrerData != null) {
            generalPrefs.put("com.floaters.b4f.gnrlprf55", referrerData.toString()).apply();
        }
        else {
            generalPrefs.put("com.floaters.b4f.gnrlprf55", null).apply();
        }
	}
	
	/**
	 * Returns null for a missing or empty string. Otherwise the result is whatever
	 * ReferrerData.fromJson gives for the stored text.
	 */
	ReferrerData getReferrerData () {
        String str = generalPrefs.getString("com.floaters.b4f.gnrlprf55", null);
        if (!TextUtils.isEmpty(str)) {
            return ReferrerData.fromJson(str);
        }
        return null;
	}
	
    public boolean isAlarmOn () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf7", true);
    }

    /**
     * Returns true only when the request flag is still true (its default), the app was installed
     * more than 14 days plus AppUtils' extra delay ago, and the last request was over 6 hours ago.
     * Example: installed 15 days ago, zero delay and last asked 7 hours ago gives true; installed
     * 13 days ago gives false.
     */
    public boolean shouldShowRateRequest () {
        if (generalPrefs.getBoolean("com.floaters.b4f.gnrlprf61", true)) {
            long installDate = 0;
            try {
                // If the package lookup fails, installDate stays 0. The age test then measures
                // from the epoch and passes.
                installDate = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (System.currentTimeMillis() - installDate > DateUtils.DAY_IN_MILLIS * 14 + AppUtils.get().delayRateRequest(context) &&
                    System.currentTimeMillis() - getLastRateRequestTime() > 6* DateUtils.HOUR_IN_MILLIS)
                return true;
        }

        return false;
    }

    public void setShouldShowRateRequest (boolean show) {
        generalPrefs.put("com.floaters.b4f.gnrlprf61", show).apply();
    }

    public long getLastRateRequestTime () {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf60", 0);
    }

    public void setLastRateRequestTime (long time) {
        generalPrefs.put("com.floaters.b4f.gnrlprf60", time).apply();
    }

    public boolean isFirstRun () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf6", true);
    }

    /**
     * Puts and then applies in two statements. This has the same effect as the chained form used
     * elsewhere.
     */
    public void setIsFirstRun (boolean firstRun) {
        generalPrefs.put("com.floaters.b4f.gnrlprf6", firstRun);
        generalPrefs.apply();
    }

	public boolean hasWaitedForReferrer () {
		return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf57", false);
	}
	
	public void setHasWaitedForReferrer (boolean state) {
        generalPrefs.put("com.floaters.b4f.gnrlprf57", state).apply();
	}
	
	public void setHasSeenProvidersScreen (boolean state) {
        generalPrefs.put("com.floaters.b4f.gnrlprf58", state).apply();
	}
	
    public boolean shouldDisplayIntroBubble() {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf42", false);
    }

    public void setShouldDisplayIntroBubble(boolean displayIntroBubble) {
        generalPrefs.put("com.floaters.b4f.gnrlprf42", displayIntroBubble).apply();
    }

    /**
     * The alarm id is appended to the key, so each alarm keeps its own scheduled time.
     */
    public void setNextAlarmTime (int alarmId, long time) {
        generalPrefs.put("com.floaters.b4f.gnrlprf66_" + alarmId, time).apply();
    }

    /**
     * Returns true when the stored time is missing (0), already past, or due within the next 5
     * minutes. Example: stored now+30 min with a request for now+60 min gives false; stored now+2
     * min gives true.
     */
    public boolean shouldSetAlarm (int alarmId, long time) {
        long nextAlarm = generalPrefs.getLong("com.floaters.b4f.gnrlprf66_" + alarmId, 0);
        return nextAlarm < System.currentTimeMillis() + 5 * DateUtils.MINUTE_IN_MILLIS
                                || time < nextAlarm; // There's a new earlier alarm
    }

    /**
     * Schedules a one-shot RTC alarm one hour ahead that broadcasts the evt6 action to
     * CommonBroadcastReceiver. It does this only while offering is enabled and shouldSetAlarm
     * agrees. RTC alarms do not wake the device, so a sleeping device delivers the alarm on its
     * next wake.
     */
    public void startOfferProviders () {
        if (getShouldOfferProviders()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR, 1);
            long next = cal.getTimeInMillis();

            if (shouldSetAlarm(17001, next)) {
                Intent alarmIntent = new Intent(context, CommonBroadcastReceiver.class);
                alarmIntent.setAction("com.zentania.newsflash.common.evt6");

                // 17001 is both the PendingIntent request code and the alarm-id suffix. With
                // FLAG_UPDATE_CURRENT and the same code, AlarmManager.set replaces an earlier
                // alarm for this intent instead of adding another.
                PendingIntent alarmSender = PendingIntent.getBroadcast(context, 17001, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, next, alarmSender);
                // Records the time so that calls before the alarm fires skip rescheduling (see
                // shouldSetAlarm).
                setNextAlarmTime(17001, next);
                log("Setting next providers offering");
            }
            else {
                log("Next providers offering set to " + generalPrefs.getLong("com.floaters.b4f.gnrlprf66_17001", 0));
            }
        }
    }

    /**
     * Turning offering on schedules the next offer immediately. Turning it off only clears the
     * flag; an alarm already set still fires.
     */
    public void setShouldOfferProviders (boolean shouldOffer) {
        generalPrefs.put("com.floaters.b4f.gnrlprf62", shouldOffer).apply();

        if (shouldOffer) {
            startOfferProviders();
        }
    }

    public boolean getShouldOfferProviders () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf62", true);
    }

    /**
     * A null provider stores null, which makes getRecommendedProvider return null.
     */
    public void setRecommendedProvider (ProviderData providerData) {
        String strProviderData = null;
        if (providerData != null) {
            strProviderData = providerData.toString();
        }
        generalPrefs.put("com.floaters.b4f.gnrlprf63", strProviderData).apply();
    }

    public ProviderData getRecommendedProvider () {
        ProviderData providerData = null;
        String strProviderData = generalPrefs.getString("com.floaters.b4f.gnrlprf63", null);
        if (strProviderData != null) {
            providerData = ProviderData.fromJson(strProviderData);
        }
        return providerData;
    }

    public void setLastFacebookLikeTime (long time) {
        generalPrefs.put("com.floaters.b4f.gnrlprf64", time).apply();
    }

    /**
     * If reading the stored value throws, the key is reset to 0 and 0 is returned, so one bad
     * entry does not keep failing.
     */
    public long getLastFacebookLikeTime () {
        long lastFacebookLike = 0;

        try {
            lastFacebookLike = generalPrefs.getLong("com.floaters.b4f.gnrlprf64", 0);
        } catch (Exception e) {
            setLastFacebookLikeTime(0);
        }

        return lastFacebookLike;
    }

    /**
     * Joins the names with ';'. getLastTwitterUsersFollowed splits on the same character, so a
     * name containing ';' would come back as two entries.
     */
    public void setLastTwitterUsersFollowed (ArrayList<String> twitterUsers) {
        generalPrefs.put("com.floaters.b4f.gnrlprf65", TextUtils.join(";", twitterUsers)).apply();
    }

    /**
     * With nothing stored, "".split(";") yields one empty string, so the list has size 1, not 0.
     * Example: "a;b" gives [a, b]. Arrays.asList returns a fixed-size list, so callers cannot add
     * to it.
     */
    public List<String> getLastTwitterUsersFollowed () {
        String str = generalPrefs.getString("com.floaters.b4f.gnrlprf65", "");
        return Arrays.asList(str.split(";"));
    }

    /**
     * Parses every saved entry. Any entry that throws or parses to null is deleted from the store
     * and reported to Analytics. A throwing entry also reaches the else branch, because article is
     * still null. Calling this method therefore prunes the store as a side effect.
     */
    public ArrayList<Article> getAllArticles () {
        ArrayList<Article> allArticles = new ArrayList<>();
        for (String key : articlePrefs.getAll().keySet()) {
            Article article = null;
            try {
                article = Article.fromJson(articlePrefs.getString(key, ""));
            } catch (Exception e) {
                ExceptionHandler.logException(e);
                articlePrefs.remove(key).apply();
            }
            if (article != null) {
                allArticles.add(article);
            }
            else {
                Analytics.getInstance(context).sendEvent("Error", "Bad Article", articlePrefs.getString(key, ""));
                articlePrefs.remove(key).apply();
            }
        }
        return allArticles;
    }

	/**
	 * Unlike getAllArticles, this only skips entries that parse to null; it does not delete them.
	 */
	public ArrayList<Article> getAllDeletedArticles () {
		ArrayList<Article> allArticles = new ArrayList<>();
		for (String key : deletedArticlePrefs.getAll().keySet()) {
			Article article = Article.fromJson(deletedArticlePrefs.getString(key, ""));
			if (article != null) {
				allArticles.add(article);
			}
		}
		return allArticles;
	}

    /**
     * Removals are queued without applying, and one apply after the loop persists them, even if
     * the loop stopped early on an exception.
     */
    public void removeBadArticles() {
        try {
            for (String key : articlePrefs.getAll().keySet()) {
                if (Article.fromJson(articlePrefs.getString(key, "")) == null) {
                    articlePrefs.remove(key);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        articlePrefs.apply();
    }

    /**
     * Moves an article from the saved store to the deleted store, keyed by articleId. The oldest
     * deleted entry is evicted first so the deleted store stays near 100. If the article is
     * already in the deleted store, only the removal from the saved store happens.
     */
    public void deleteArticle (Article article) {
        if (article != null) {
            articlePrefs.remove(article.articleId).apply();
			if (!deletedArticlePrefs.contains(article.articleId)) {
				removeOldestDeletedArticle();
				// This apply also persists the eviction queued by removeOldestDeletedArticle,
				// which does not apply on its own.
				deletedArticlePrefs.put(article.articleId, article.toString()).apply();
			}
        }
    }

    /**
     * Wipes both article stores. Then, for each fixed provider with a recorded latest-article
     * time, it sets that provider's cleared time to the latest time, so everything already
     * received counts as cleared. Custom providers are not in Providers.providersByKey and are
     * left alone.
     */
    public void clearAllArticles () {
        log("clearAllArticles");
		
		articlePrefs.clear().apply();
		deletedArticlePrefs.clear().apply();
        boolean modified = false;
        for (String providerId : Providers.providersByKey.keySet()) {
            if (latestArticleTimePrefs.contains(providerId)) {
                long latestArticleTime = getLatestArticleTime(providerId);
                // Times more than 2 hours in the future are pulled back to now. Example: a latest
                // time of now+3h is stored as now.
                if (latestArticleTime > System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2) {
                    latestArticleTime = System.currentTimeMillis();
                }
                // Passing false uses apply instead of commit for each provider. modified then
                // triggers one more apply after the loop.
                setLastClearedArticleTime(providerId, latestArticleTime, false);
                modified = true;
            }
        }
        if (modified) {
            commitLastClearedArticleTime();
        }
    }

    /**
     * Only overwrites entries that already exist. It looks first under articleId, then under the
     * publishDate string used as an older key. Articles not already saved are not added.
     */
    public void updateArticles(ArrayList<Article> articles) {
        for (Article article : articles) {
            if(articlePrefs.contains(article.articleId)) {
                articlePrefs.put(article.articleId, article.toString());
            }
            else if(articlePrefs.contains(String.valueOf(article.publishDate))) {
                articlePrefs.put(String.valueOf(article.publishDate), article.toString());
            }
        }
        articlePrefs.apply();
    }

    public void saveArticle (Article article) {
        saveArticle(article, true);
    }

    /**
     * Evicts the oldest article first once more than 100 are stored. With apply=false, the article
     * store is left unapplied for the caller to flush, while the cleared time from the eviction is
     * still applied (not committed).
     */
    public void saveArticle (Article article, boolean apply) {
        removeOldestArticle(apply);

        articlePrefs.put(article.articleId, article.toString());
        if(apply) {
            articlePrefs.apply();
        }
    }

    /**
     * Merges the new articles with all saved ones, sorts them by the current sort type, and trims
     * from the tail of that order down to 100 before rewriting the store. Example: 90 saved plus
     * 20 new gives 110, so the last 10 in sorted order are dropped.
     */
    public void saveArticles(List<Article> articles) {
        ArrayList<Article> currentArticles = getAllArticles();

        for (Article article : articles) {
            currentArticles.add(article);
        }

        Common.sortArticles(getArticlesSortType(), currentArticles);

        // The store is cleared before the rewrite, so any dropped or older-style keys do not
        // survive alongside the kept articles.
        articlePrefs.clear();

        while (currentArticles.size() > 100) {
            Article removed = currentArticles.get(currentArticles.size()-1);
            // Each dropped article sets its provider's cleared time to its publishDate. The loop
            // works backwards from the end, so when one provider loses several articles, the one
            // nearest the front of the sorted order is written last and wins.
            setLastClearedArticleTime(removed.providerId, removed.publishDate, false);
            currentArticles.remove(currentArticles.size()-1);
        }

        for (Article article : currentArticles) {
            articlePrefs.put(article.articleId, article.toString());
        }

        articlePrefs.apply();
        commitLastClearedArticleTime();
    }

    /**
     * Runs only above 100 entries and evicts one article per call. It scans for the smallest
     * publishDate, using 0 as the not-yet-chosen marker. getAllArticles may also delete
     * unparseable entries during the scan.
     */
    private void removeOldestArticle (boolean apply) {
        if (articlePrefs.getAll().size() > 100) {
            Article oldestArticle = null;
            long oldestDate = 0;

            for (Article article : getAllArticles()) {
                if (oldestDate == 0) {
                    oldestDate = article.publishDate;
                    oldestArticle = article;
                }
                else if (article.publishDate < oldestDate) {
                    oldestDate = article.publishDate;
                    oldestArticle = article;
                }
            }

            if (oldestArticle != null) {
                articlePrefs.remove(oldestArticle.articleId);
				// Also removes the publishDate-string key, which updateArticles looks up as a
				// fallback, so no older-style copy of the article remains.
				articlePrefs.remove(String.valueOf(oldestArticle.publishDate));
                setLastClearedArticleTime(oldestArticle.providerId, oldestArticle.publishDate, apply);
            }
        }
    }

	/**
	 * Uses the same oldest-publishDate scan as removeOldestArticle, but only removes the entry
	 * without applying; deleteArticle's following apply persists it.
	 */
	private void removeOldestDeletedArticle () {
		if (deletedArticlePrefs.getAll().size() > 100) {
			Article oldestArticle = null;
			long oldestDate = 0;

			for (Article article : getAllDeletedArticles()) {
				if (oldestDate == 0) {
					oldestDate = article.publishDate;
					oldestArticle = article;
				}
				else if (article.publishDate < oldestDate) {
					oldestDate = article.publishDate;
					oldestArticle = article;
				}
			}

			if (oldestArticle != null) {
				deletedArticlePrefs.remove(oldestArticle.articleId);
			}

		}
	}

    /**
     * A stored time more than 2 hours ahead of now is reset to now and written back with commit,
     * through the two-argument setter. Example: stored now+5h gives now. Returns 0 for a provider
     * that was never cleared.
     */
    public long getLastClearedArticleTime(String providerId) {
        long time = clearedArticleTimePrefs.getLong(providerId, 0);
        if (time > System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2) {
            time = System.currentTimeMillis();
            setLastClearedArticleTime(providerId, time);
        }
        return time;
    }

    public void setLastClearedArticleTime (String providerId, long time) {
        setLastClearedArticleTime(providerId, time, true);
    }

    /**
     * apply=true takes the synchronous commit() path and false takes apply(). Callers that pass
     * false may batch several writes and flush them with commitLastClearedArticleTime.
     */
    public void setLastClearedArticleTime (String providerId, long time, boolean apply) {
        clearedArticleTimePrefs.put(providerId, time);
        if (apply) {
            clearedArticleTimePrefs.commit();
        }
        else {
            clearedArticleTimePrefs.apply();
        }
    }

    /**
     * Flushes any pending cleared-time writes with apply().
     */
    private void commitLastClearedArticleTime () {
        clearedArticleTimePrefs.apply();
    }

    public long getLatestArticleTime(String providerId) {
        return latestArticleTimePrefs.getLong(providerId, 0);
    }

    /**
     * The per-provider latest time only moves forward, and publish dates more than 2 hours in the
     * future are ignored. Example: stored 1000 with an article at 900 leaves 1000. Separately, the
     * global latest arrival time is raised when arrivalDate is newer. commit selects commit() over
     * apply() for both stores.
     */
    public void setLatestArticleTime(Article article, boolean commit) {
        if (article.publishDate < System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2 && article.publishDate > getLatestArticleTime(article.providerId)) {
            latestArticleTimePrefs.put(article.providerId, article.publishDate);
            if (commit) {
                latestArticleTimePrefs.commit();
            }
            else {
                latestArticleTimePrefs.apply();
            }
        }

        if (article.arrivalDate > getLatestArticleReceivedTime()) {
            generalPrefs.put("com.floaters.b4f.gnrlprf2", article.arrivalDate);
            if (commit) {
                generalPrefs.commit();
            }
            else {
                generalPrefs.apply();
            }
        }
    }

    /**
     * Flushes both stores touched by setLatestArticleTime with apply().
     */
    public void commitLatestArticleTime () {
        latestArticleTimePrefs.apply();
        generalPrefs.apply();
    }

    public long getLatestArticleReceivedTime() {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf2", 0);
    }

    public long getLastArticlesSeenTime () {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf23", 0);
    }

    /**
     * Always stamps the current time; no time can be passed in.
     */
    public void setLastArticlesSeenTime () {
        generalPrefs.put("com.floaters.b4f.gnrlprf23", System.currentTimeMillis()).apply();
    }

    /**
     * Opened lazily: both methods below create it on first use, because the constructor does not
     * open it.
     */
    PersistentData lastTwitterIdPrefs;
    public String getLastTwitterIdForProvider(String providerId) {
        if (lastTwitterIdPrefs == null) {
            lastTwitterIdPrefs = new PersistentData("prf11", this.context);
        }
        return lastTwitterIdPrefs.getString(providerId, null);
    }

    public void setLastTwitterIdForProvider(String providerId, String lastTwitterId) {
        if (lastTwitterIdPrefs == null) {
            lastTwitterIdPrefs = new PersistentData("prf11", this.context);
        }
        lastTwitterIdPrefs.put(providerId, lastTwitterId).apply();
    }

    /**
     * Defaults to sort type 1. saveArticles uses this value when choosing which articles to trim.
     */
    public int getArticlesSortType() {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf24", 1);
    }

    public void setArticlesSortType(int sortType) {
        generalPrefs.put("com.floaters.b4f.gnrlprf24", sortType).apply();

        Analytics.getInstance(context).sendEvent("User", "Set Articles Sort Type", String.valueOf(sortType));
    }

    /**
     * Opens the system ringtone picker with request code 1. The calling activity's
     * onActivityResult receives the picked URI under that code.
     */
    public void pickSound(Activity activity) {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // any type of sound can be picked.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALL);

        // set the dialog title
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Clears any preselection first. The block below replaces it only when a custom sound is
        // saved.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                (Uri) null);

        // preselect the saved custom sound, if any.
        if (getCustomSound().toString().length() > 0) {

            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, getCustomSound());
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getCustomSound());
        }

        // start the dialog with the ringtone picker.
        activity.startActivityForResult(ringtoneIntent, 1);
    }

    /**
     * Stores soundUri.toString(), so the argument must not be null.
     */
    public void setCustomSound(Uri soundUri) {
        generalPrefs.put("com.floaters.b4f.gnrlprf12", soundUri.toString()).apply();
    }

    /**
     * With nothing saved, this parses "" into a Uri whose string is empty. pickSound relies on
     * that to skip the preselection.
     */
    public Uri getCustomSound() {
        return Uri.parse(generalPrefs.getString("com.floaters.b4f.gnrlprf12", ""));
    }

    /**
     * Unless the user overrides the ringer mode, silent and vibrate modes both suppress the sound.
     * Otherwise the AlarmPlayer service is started to play it.
     */
    public void startAlarmSound() {

        boolean playSound = true;

        if (!getShouldOverrideRingerMode()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    playSound = false;
                    break;
                default:
                    playSound = true;
                    break;
            }
        }

        if (playSound) {
            Intent intent = new Intent(context, AlarmPlayer.class);
            context.startService(intent);
        }
    }

    /**
     * Does nothing without the VIBRATE permission. Unlike startAlarmSound, only silent mode
     * suppresses vibration; vibrate mode still vibrates.
     */
    public void startVibrate() {

        if (context.checkCallingOrSelfPermission(
                Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {

            boolean vibrate = true;

            if (!getShouldOverrideRingerMode()) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        vibrate = false;
                        break;
                    default:
                        vibrate = true;
                        break;
                }
            }

            if (vibrate) {
                // {0, 100} means start at once and vibrate for 100 ms. The -1 repeat index plays
                // the pattern once.
                long[] pattern = {0, 100};
                Vibrator v = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(pattern, -1);
            }
        }
    }

    /**
     * A fixed provider counts as enabled only with an explicit true in the enabled store. A custom
     * provider counts as enabled simply by existing. A null id, or an id in neither place, gives
     * false.
     */
    public boolean getIsProviderEnabled(String providerId) {
        if (providerId != null) {
            if (Providers.providersByKey.containsKey(providerId)) {
                if (enabledProviderPrefs.getBoolean(providerId, false))
                    return true;
            }
            if (getCustomProviders().containsKey(providerId))
                return true;
        }

        return false;
    }

    /**
     * Writes only when the value changes, and the default read is false, so disabling a provider
     * that was never enabled does nothing. Disabling also drops its push-received time; enabling
     * stamps it with now.
     */
    public void setIsProviderEnabled(String providerId, boolean enabled) {
		if (enabledProviderPrefs.getBoolean(providerId, false) != enabled) {
			enabledProviderPrefs.put(providerId, enabled).apply();

			if (!enabled) {
				deleteLatestPushReceivedTime(providerId);
			}
			else {
				pushReceivedPrefs.put(providerId, System.currentTimeMillis()).apply();
			}
		}
    }

    /**
     * Builds the cache on first call from customProvidersPrefs. Hashtable rejects null values, so
     * an entry whose JSON parses to null or throws is logged and skipped while staying in the
     * store. The live cache is returned, so changes made by callers show up in later reads.
     */
    public Hashtable<String, ProviderData> getCustomProviders() {
        if (customProvidersCache == null) {
            customProvidersCache = new Hashtable<>();
            for (Map.Entry<String, ?> entry : customProvidersPrefs.getAll().entrySet()) {
                try {
                    customProvidersCache.put(entry.getKey(), ProviderData.fromJson((String)entry.getValue()));
                }
                catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }
        return customProvidersCache;
    }

    public ProviderData getCustomProvider(String key) {
        return getCustomProviders().get(key);
    }

    /**
     * Stops at the first custom provider of type 2. Returns false when there are no custom
     * providers.
     */
    public boolean hasFbProviders() {
        boolean hasFbProviders = false;

        for (ProviderData providerData : getCustomProviders().values()) {
            // 2: Facebook provider
            if (providerData.type == 2) {
                hasFbProviders = true;
                break;
            }
        }

        return hasFbProviders;
    }

    /**
     * Changes rssUrl on the first matching Facebook provider directly in the cached object, then
     * rewrites the whole store through setCustomProviders. The providerId key is not changed. Only
     * the first match is replaced.
     */
    public void replaceFbProviderId (String oldId, String newId) {
        Hashtable<String, ProviderData> customProviders = getCustomProviders();
        boolean replaced = false;

        for (ProviderData providerData : customProviders.values()) {
            if (providerData.type == 2 && TextUtils.equals(providerData.rssUrl, oldId)) {
                providerData.rssUrl = newId;
                replaced = true;
                break;
            }
        }

        if (replaced) {
            setCustomProviders(customProviders.values());
        }
    }

    /**
     * Same scan as hasFbProviders, but for type 3.
     */
    public boolean hasTwitterProviders() {
        boolean hasTwitterProviders = false;

        for (ProviderData providerData : getCustomProviders().values()) {
            // 3: Twitter provider
            if (providerData.type == 3) {
                hasTwitterProviders = true;
                break;
            }
        }

        return hasTwitterProviders;
    }

    /**
     * Runs only above 100 entries. It removes size - 120 keys at random distinct positions in the
     * table's iteration order, with positions drawn from 0 to size-2. Example: 150 entries lose
     * 30, leaving 120; with 101 to 120 entries the loop runs zero times. The table is changed in
     * place and returned.
     */
    public Hashtable<String, ProviderData> trimCustomProviders (Hashtable<String, ProviderData> customProviders) {
        final int maxItems = 100;
        if (customProviders.size() > maxItems) {
            try {
                ArrayList<String> delete = new ArrayList<>();

                ArrayList<Integer> deletePos = new ArrayList<>();

                Random rand = new Random();
                for (int i=0; i<customProviders.size() - (int) Math.ceil(maxItems * 1.2); i++) {
                    int pos = 0;
                    do {
                        pos = rand.nextInt(customProviders.size() - 1);
                    }
                    while (deletePos.contains(pos));

                    deletePos.add(pos);
                }

                int current = 0;
                for (String key : customProviders.keySet()) {
                    if (deletePos.contains(current))
                        delete.add(key);
                    current++;
                }

                for (String key : delete) {
                    customProviders.remove(key);
                }
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }
        return customProviders;
    }

    /**
     * Replaces the whole custom store. Resetting the cache makes the next getCustomProviders
     * rebuild it from the store. Each provider stored sends an "Add Custom Provider" event; a
     * provider whose JSON is empty is logged and left out.
     */
    public void setCustomProviders (Collection<ProviderData> customProviders) {
        customProvidersCache = null;
        customProvidersPrefs.clear();

        for (ProviderData providerData : customProviders) {
            String strProvider = providerData.toString();
            if(!TextUtils.isEmpty(strProvider)) {
                customProvidersPrefs.put(providerData.providerId, strProvider);
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", providerData.rssUrl);
            }
            else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + providerData.getProviderName() + providerData.rssUrl));
            }
        }

        customProvidersPrefs.apply();
    }

    /**
     * An id already in the store is ignored, not overwritten. The cache is updated only when it
     * has already been built; otherwise it picks up the new entry when it is next built from the
     * store.
     */
    public void addCustomProvider(ProviderData providerData) {
        if (!customProvidersPrefs.contains(providerData.providerId)) {
            String toJson = providerData.toString();
            if(!TextUtils.isEmpty(toJson)) {
                customProvidersPrefs.put(providerData.providerId, toJson).apply();
                if (customProvidersCache != null) {
                    customProvidersCache.put(providerData.providerId, providerData);
                }
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", providerData.rssUrl);
            }
            else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + providerData.getProviderName() + providerData.rssUrl));
            }
        }
    }

    public void removeCustomProvider(ProviderData providerData) {
			removeCustomProvider(providerData.providerId);
    }

	/**
	 * Does nothing when the key is absent. The cache entry is dropped only if the cache exists.
	 */
	public void removeCustomProvider(String key) {
		if (customProvidersPrefs.contains(key)) {
			customProvidersPrefs.remove(key).apply();
			if (customProvidersCache != null)
				customProvidersCache.remove(key);
		}
	}

    /**
     * With at least one custom provider, schedules a one-shot RTC alarm 15 minutes ahead that
     * broadcasts evt1, using 17003 as both the request code and the alarm id. The same
     * replace-not-add rules as in startOfferProviders apply.
     */
    public void startCustomProvidersPolling () {
        if (!getCustomProviders().isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MINUTE, 15);
            long next = cal.getTimeInMillis();

            if (shouldSetAlarm(17003, next)) {
                Intent intent = new Intent(context, CommonBroadcastReceiver.class);
                intent.setAction("com.floaters.b4f.evt1");
                PendingIntent sender = PendingIntent.getBroadcast(context, 17003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, next, sender);
                setNextAlarmTime(17003, next);
                log("Setting custom providers polling");
            }
        }
    }

    /**
     * Returns null when the channel id is not in Providers.defaultProviderKeys.
     */
    public String getProviderId (String channelId) {
        return Providers.defaultProviderKeys.get(channelId);
    }

    /**
     * Channel ids and provider ids are the same value here.
     */
    public String getChannelId (String providerId) {
        return providerId;
    }

    /**
     * Runs once. The done flag is written only after the topic update returns, so if
     * FirebaseUtils.updateFirebaseTopics throws, the migration is tried again on the next call.
     */
    public void migrateToFirebase() {
        if (!generalPrefs.getBoolean("com.floaters.b4f.gnrlprf73", false)) {
            log("migrating to firebase");
            FirebaseUtils.updateFirebaseTopics(context);
            generalPrefs.put("com.floaters.b4f.gnrlprf73", true).apply();
        }
    }

    private int getLastVersionCode () {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf38", 0);
    }

    private void setLastVersionCode (int code) {
        generalPrefs.put("com.floaters.b4f.gnrlprf38", code).apply();
    }

    /**
     * Stores the installed versionCode only when it is higher than the stored one. If the package
     * lookup fails, it stays 0 and nothing is written.
     */
    public void updateVersionCode () {
        int currentVersionCode = 0;

        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }

        if (currentVersionCode > getLastVersionCode()) {
            setLastVersionCode(currentVersionCode);
            log("update version code " + currentVersionCode);
        }
    }

    private int getLastShortVersionCode () {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf43", 0);
    }

    private void setLastShortVersionCode (int code) {
        generalPrefs.put("com.floaters.b4f.gnrlprf43", code).apply();
    }

    /**
     * 30 is the fixed current short version. When the stored value is lower, the old value must be
     * saved as the last What's New version before it is overwritten. Example: stored 27 gives
     * lastWhatsNew=27, the show flag set, and a stored value of 30.
     */
    public void updateShortVersionCode () {
        int currentVersionCode = 30;

        if (currentVersionCode > getLastShortVersionCode()) {
            setLastWhatsNewVersion(getLastShortVersionCode());
            setShowWhatsNew(true);
            setLastShortVersionCode(currentVersionCode);
            log("update short version code " + currentVersionCode);
        }
    }
    public void setLastWhatsNewVersion (int code) {
        generalPrefs.put("com.floaters.b4f.gnrlprf51", code).apply();
    }

    public int getLastWhatsNewVersionCode () {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf51", 0);
    }

    public void setShowWhatsNew (boolean show) {
        generalPrefs.put("com.floaters.b4f.gnrlprf50", show).apply();
    }

    public boolean getShowWhatsNew () {
        return generalPrefs.getBoolean("com.floaters.b4f.gnrlprf50", false);
    }


    /**
     * The flag is cleared before anything is shown, so the dialog appears at most once even if it
     * fails. Installs from the last hour skip it. It collects the whatsnew_N strings from 30 down
     * to 16 that are newer than the last seen version. Example: last 27 gives 30, 29, 28; missing
     * resources are skipped.
     */
    void showWhatsNew(Activity activity) {
        if (getShowWhatsNew()) {
            setShowWhatsNew(false);

			if (!Utils.isAppInstalledLastHour(context)) {
				SpannableStringBuilder allStrs = new SpannableStringBuilder("");
				for (int i = 30; i > 15 && i > getLastWhatsNewVersionCode(); i--) {
					CharSequence str = Utils.getHtmlStringResource("whatsnew_" + i, null, context);
					if (str != null) {
						allStrs.append(str).append("\n\n");
					}
				}

				if (!TextUtils.isEmpty(allStrs)) {
					try {
						new WhatsNew(activity, allStrs).showDlg();
					} catch (Exception e) {
						ExceptionHandler.logException(e);
					}
				}
			}
        }
    }

    public String getOriginalVersion () {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf45", "");
    }

    /**
     * Write-once: it stores the value only while nothing is stored yet.
     */
    private void setOriginalVersion (String originalVersion) {
        if (TextUtils.isEmpty(getOriginalVersion())) {
            generalPrefs.put("com.floaters.b4f.gnrlprf45", originalVersion).apply();
        }
    }

    /**
     * Records the versionName of the first run that calls this. Later updates leave it as it is; a
     * failed lookup leaves it empty so a later call can try again.
     */
    public void updateOriginalVersion () {
        String currentVersion = "";
        boolean update = false;

        if (TextUtils.isEmpty(getOriginalVersion())) {
            try {
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                update = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (update) {
            setOriginalVersion(currentVersion);
            log("update original version " + currentVersion);
        }
    }

    private void setLastDeviceApiLevel (int apiLevel) {
        generalPrefs.put("com.floaters.b4f.gnrlprf40", apiLevel).apply();
    }

    private int getLastDeviceApiLevel () {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf40", 0);
    }

    /**
     * Keeps the highest SDK level seen. A device downgrade does not lower the stored value.
     */
    public void updateDeviceDetails () {
        int apiLevel = Build.VERSION.SDK_INT;

        if (apiLevel > getLastDeviceApiLevel()) {
            setLastDeviceApiLevel(apiLevel);
            log("update api level " + apiLevel);
        }
    }

    /**
     * Written only while the stored value is 0, so the first open time never moves after that.
     */
    public void updateFirstOpenTime () {
        if (getFirstOpenTime() == 0) {
            generalPrefs.put("com.floaters.b4f.gnrlprf59", System.currentTimeMillis()).apply();
        }
    }

    public long getFirstOpenTime () {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf59", 0);
    }

    /**
     * Fixed providers are looked up by key first. Only if none gives a name are custom providers
     * scanned by channelId. Returns null when neither matches.
     */
    public String getChannelName(String channelId) {
        String channelName = null;

        if (Providers.providersByKey.containsKey(channelId)) {
            channelName = Providers.providersByKey.get(channelId).getProviderName(context);
        }

        if (channelName == null) {
            for (ProviderData providerData : getCustomProviders().values()) {
                if (TextUtils.equals(channelId, providerData.channelId)) {
                    channelName = providerData.getProviderName();
                    break;
                }
            }
        }

        return channelName;
    }

    public boolean hasSelectedProviders () {
        return !getCustomProviders().isEmpty() || !getSelectedFixedProviders().isEmpty();
    }

	/**
	 * Used as a set: every value is true. Ids stay in the enabled store after being disabled, so
	 * each one is checked again with getIsProviderEnabled.
	 */
	public Hashtable<String, Boolean> getSelectedFixedProviders () {
        Hashtable<String, Boolean> providers = new Hashtable<>();
        for (String providerId : enabledProviderPrefs.getAll().keySet())
            if (getIsProviderEnabled(providerId))
                providers.put(getChannelId(providerId), true);
        return providers;
	}
	
	/**
	 * Fixed names are taken from Providers.providersByKey and empty ones are skipped. All custom
	 * provider names are added as they are, and the combined list is sorted.
	 */
	public ArrayList<String> getSelectedProvidersNames () {
		ArrayList<String> providers = new ArrayList<>();
		for (String providerId : enabledProviderPrefs.getAll().keySet())
			if (getIsProviderEnabled(providerId)) {
				String name = Providers.providersByKey.get(providerId).getProviderName(context);
				if (!TextUtils.isEmpty(name)) {
					providers.add(name);
				}
			}
		for (ProviderData providerData : getCustomProviders().values()) {
			providers.add(providerData.getProviderName());
		}
		Collections.sort(providers);
        return providers;
	}

	/**
	 * A full read (defaultsOnly=false) returns the cached list once it exists. Otherwise it parses
	 * R.raw.providers and keeps the entries that match the user's country and languages and a
	 * supported platform. Default-only reads are never served from the cache and never stored in
	 * it.
	 */
	public ArrayList<ProviderData> readFixedProviders (boolean defaultsOnly) {
        ArrayList<ProviderData> fixedProvidersList = new ArrayList<>();

        if (!defaultsOnly && fixedProvidersCache != null) {
            fixedProvidersList.addAll(fixedProvidersCache.values());
        }
        else {
            InputStream providersFile = context.getResources().openRawResource(R.raw.providers);
            try {
                // jackson-jr maps the JSON into Maps and Lists. The "providers" key is expected to
                // hold a list of provider objects.
                Map<String, Object> doc = JSON.std.mapFrom(providersFile);

                if (doc.containsKey("providers")) {
                    ArrayList<Map<String, Object>> providers = (ArrayList<Map<String, Object>>) doc.get("providers");

                    // The stored country defaults to "", which never matches a provider's country
                    // list.
                    String userCountry = getUserCountry().toLowerCase();
                    List<String> userLanguages = getUserLanguages();
                    // Only default-only reads need the single default language; full reads compare
                    // against all of the user's languages.
                    String userDefaultLanguage = defaultsOnly ? getUserDefaultLanguage() : null;

                    boolean supportedLanguage = false;
                    for (String language : userLanguages) {
                        if (Arrays.asList(BuildConfig.supportedLocales).contains(language)) {
                            supportedLanguage = true;
                            break;
                        }
                    }
                    // supportedLanguage is true when any user language is in
                    // BuildConfig.supportedLocales. excludedCountry uses the lowercased country,
                    // so BuildConfig.excludedLocales is compared in lowercase.
                    boolean excludedCountry = Arrays.asList(BuildConfig.excludedLocales).contains(userCountry);

                    for (Map<String, Object> provider : providers) {
                        if (defaultsOnly && !(Boolean) provider.get("default"))
                            continue;

                        ProviderData providerData = new ProviderData();
                        boolean good;

                        // Facebook and Twitter ids come from their helper classes; Facebook also
                        // uses sub_type. Every other type uses the hashCode of the id string as a
                        // decimal string. readChannelsDB derives ids from its rows the same way,
                        // so the same feed gets the same id in both.
                        int type = (Integer) provider.get("type");
                        if (type == 2) { // Facebook
                            providerData.subType = Integer.valueOf((String) provider.get("sub_type"));
                            providerData.providerId = FBUtils.getInstance().getProviderId((String) provider.get("id"), providerData.subType);
                        }
                        else if (type == 3) { // Twitter
                            providerData.providerId = TwitterUtils.getInstance().getProviderId((String) provider.get("id"));
                        }
                        else {
                            providerData.providerId = String.valueOf(provider.get("id").hashCode());
                        }
                        providerData.type = type;
                        providerData.channelId = providerData.providerId;
                        // Entries from this file are built as custom-style ProviderData, with
                        // rssUrl holding the raw id from the JSON.
                        providerData.isCustom = true;
                        providerData.rssUrl = (String) provider.get("id");
                        providerData.setProviderName((String) provider.get("name"));
                        if (provider.containsKey("selection_name")) {
                            providerData.setProviderSelectionName((String) provider.get("selection_name"));
                        }
                        if (provider.containsKey("cover_image_id")) {
                            providerData.coverImageId = (String) provider.get("cover_image_id");
                        }

                        ArrayList<String> countries = null;
                        if (provider.containsKey("countries")) {
                            countries = (ArrayList<String>) provider.get("countries");
                            providerData.countries = countries.toArray(new String[countries.size()]);
                        }

                        ArrayList<String> languages = null;
                        if (provider.containsKey("languages")) {
                            languages = (ArrayList<String>) provider.get("languages");
                            providerData.languages = languages.toArray(new String[languages.size()]);
                        }

                        if (provider.containsKey("category_name")) {
                            providerData.setCategory((String) provider.get("category_name"));
                        }
                        else if (provider.containsKey("category_id")) {
                            providerData.setCategory((Integer) provider.get("category_id"));
                        }

                        // A provider with no country or language list always passes. When the user
                        // is in an excluded country or has a supported language, a country match
                        // passes; otherwise the provider's languages must contain the default
                        // language (default-only reads) or any user language. Other users only get
                        // English-language providers. Example: user "de" speaking supported "de",
                        // provider countries [us] and languages [en], is rejected.
                        if (languages == null && countries == null) {
                            good = true;
                        }
                        else if (excludedCountry || supportedLanguage) {
                            if (countries != null && !TextUtils.isEmpty(userCountry) && countries.contains(userCountry)) {
                                good = true;
                            }
                            else if (languages != null) {
                                good = false;
                                for (String userLang : languages) {
                                    if (defaultsOnly) {
                                        if (TextUtils.equals(userDefaultLanguage, userLang)) {
                                            good = true;
                                            break;
                                        }
                                    }
                                    else if (userLanguages.contains(userLang)) {
                                        good = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                good = false;
                            }
                        }
                        else if (languages != null && languages.contains("en")) {
                            good = true;
                        }
                        else {
                            good = false;
                        }

                        // Even a provider that passes the locale checks is dropped when its
                        // platform (Facebook, Twitter or Feedly) is not supported on this build.
                        if (good) {
                            if (providerData.type == 2 && !Common.isFbSupported()) {
                                good = false;
                            }
                            if (providerData.type == 3 && !Common.isTwitterSupported()) {
                                good = false;
                            }
                            // 0: Feedly provider
                            if (providerData.type == 0 && !Common.isFeedlySupported()) {
                                good = false;
                            }
                        }

                        if (good) {
                            fixedProvidersList.add(providerData);
                        }
                    }
                }

                // Only full reads fill the cache, keyed by providerId. An IOException is logged,
                // and the method returns whatever was collected before it.
                if (!defaultsOnly) {
                    if (fixedProvidersCache == null) {
                        fixedProvidersCache = new Hashtable<>();
                    }
                    for (ProviderData providerData : fixedProvidersList) {
                        fixedProvidersCache.put(providerData.providerId, providerData);
                    }
                }
            } catch (IOException ioe) {
                ExceptionHandler.logException(ioe);
            }
        }

        return fixedProvidersList;
	}

	/**
	 * The static Providers map is checked first. Otherwise a full read is forced the first time,
	 * so fixedProvidersCache is built before it is used.
	 */
	public boolean isFixedProvider (String providerId) {
		if (Providers.providersByKey.containsKey(providerId))
			return true;
		else {
			if (fixedProvidersCache == null) {
				readFixedProviders(false);
			}
			return fixedProvidersCache.containsKey(providerId);
		}
	}
	
	/**
	 * Same lookup order as isFixedProvider. Returns null when neither source has the id.
	 */
	public ProviderData getFixedProvider (String providerId) {
		if (Providers.providersByKey.containsKey(providerId))
			return Providers.providersByKey.get(providerId);
		else {
			if (fixedProvidersCache == null) {
				readFixedProviders(false);
			}
			return fixedProvidersCache.get(providerId);
		}
	}

    /**
     * Records the article's arrivalDate as its provider's latest push time.
     */
    public void setLatestPushReceivedTime (Article article, boolean commit) {
        setLatestPushReceivedTime(article.providerId, article.arrivalDate, commit);
    }

    /**
     * Writes unconditionally, so the stored time can move backwards. commit picks commit() over
     * apply().
     */
    public void setLatestPushReceivedTime (String providerId, long time, boolean commit) {
        pushReceivedPrefs.put(providerId, time);
        if (commit) {
            pushReceivedPrefs.commit();
        }
        else {
            pushReceivedPrefs.apply();
        }
    }

    public void commitLatestPushReceivedTime () {
        pushReceivedPrefs.apply();
    }

	public void deleteLatestPushReceivedTime(String providerId) {
		pushReceivedPrefs.remove(providerId).apply();
	}

    /**
     * Returns the store itself, so callers read and write the per-provider push times directly.
     */
    public PersistentData getLatestPushReceivedTime() {
		return pushReceivedPrefs;
	}

    PersistentData latestCrawledTimePrefs;
    /**
     * Feedly articles use their crawledTime and all others their publishDate. A provider's time
     * only moves forward, and each raise is applied at once. Later articles in the batch are
     * compared against the value already raised, so times 5, 9 and 7 for one provider leave 9.
     */
    public void setLatestProviderCrawledTime(List<? extends Article> articles, boolean commit) {
        boolean raised = false;
        for (Article article : articles) {
            long crawledArticleTime = article.publishDate;

            if (article instanceof FeedlyArticle) {
                FeedlyArticle feedlyArticle = (FeedlyArticle) article;
                crawledArticleTime = feedlyArticle.crawledTime;
            }

            if (getLatestProviderCrawledTime(article.providerId) < crawledArticleTime) {
                latestCrawledTimePrefs.put(article.providerId, crawledArticleTime).apply();
                raised = true;
            }
        }

        if (raised && commit) {
            latestCrawledTimePrefs.apply();
        }
    }

    public long getLatestProviderCrawledTime(String providerId) {
        return latestCrawledTimePrefs.getLong(providerId, 0);
    }

    /**
     * Does nothing without overlay permission. Only the first mini-app from the SDK is checked,
     * and an update is pushed only when its badge count is positive.
     */
    public void clearNotificationsBadge () {
        if (Utils.canDrawOverlays(context)) {
            Zentania zentaniaSDK = Zentania.getInstance(context);
            ArrayList<ZentaniaMiniApp> miniApps = zentaniaSDK.getAllMiniApps();
            if (!miniApps.isEmpty()) {
                ZentaniaMiniApp zentaniaMiniApp = miniApps.get(0);
                if (zentaniaMiniApp.notificationBadgeNumber > 0) {
                    zentaniaMiniApp.notificationBadgeNumber = 0;
                    zentaniaSDK.updateMiniApp(zentaniaMiniApp.getAppId(), zentaniaMiniApp);
                }
            }
        }
    }

    /**
     * Defaults to 1, so a fresh install shows a badge of 1 until it is cleared.
     */
    public int getTabBadge () {
        return generalPrefs.getInt("com.floaters.b4f.gnrlprf67", 1);
    }

    /**
     * The stored badge never goes past 99. Example: 98 stores and returns 99; 99 computes 100,
     * stores nothing and returns 99.
     */
    public int incrementTabBadge () {
        int currentBadge = getTabBadge() + 1;
        if (currentBadge < 100) {
            generalPrefs.put("com.floaters.b4f.gnrlprf67", currentBadge).apply();
        }
        else {
            currentBadge = 99;
        }

        return currentBadge;
    }

    /**
     * Skips the write when the badge is already 0.
     */
    public void clearTabBadge () {
        if (getTabBadge() != 0) {
            generalPrefs.put("com.floaters.b4f.gnrlprf67", 0).apply();
        }
    }

    public String getUpdateDialogVersion () {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf26", "");
    }

    public void setUpdateDialogVersion (String version) {
        generalPrefs.put("com.floaters.b4f.gnrlprf26", version).apply();
    }

    /**
     * Shows the update dialog when a stored version is set and Utils.compareVersions against the
     * installed versionName returns 1. It is throttled to once per 3 hours by the last update
     * message time, which this method reads but does not set. For any other result, a non-empty
     * stored version is cleared so it is not checked again.
     */
    public void showUpdateDialogIfNeeded (Activity activity) {
        try {
            String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String updateDialogVersion = getUpdateDialogVersion();

            if (updateDialogVersion.length() > 0 && Utils.compareVersions(updateDialogVersion, currentVersion) == 1) {
                if (System.currentTimeMillis() - getLastUpdateMessageTime() > DateUtils.HOUR_IN_MILLIS * 3) {
                    new UpdateDialog(activity).showDlg();
                }
            }
            else if (!TextUtils.isEmpty(getUpdateDialogVersion())) {
                setUpdateDialogVersion("");
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void setLastUpdateMessageTime () {
        generalPrefs.put("com.floaters.b4f.gnrlprf27", System.currentTimeMillis()).apply();
    }

    public long getLastUpdateMessageTime () {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf27", 0);
    }

    public long getLastZentaniaMiniAppId () {
        return generalPrefs.getLong("com.floaters.b4f.gnrlprf5", 0);
    }

    public void saveLastZentaniaMiniAppId (long zentaniaMiniAppId) {
        generalPrefs.put("com.floaters.b4f.gnrlprf5", zentaniaMiniAppId).apply();
    }

    /**
     * Returns the stored keyword string or, when none is stored, the default from SharedAppUtils.
     */
    public String getMopubKeywords () {
        String keywords = generalPrefs.getString("com.floaters.b4f.gnrlprf71", null);
        if (keywords == null) {
            keywords = SharedAppUtils.get().getDefaultMopubKeywords();
        }
        return keywords;
    }

    public void openLink (Context sourceContext, ArticleLink articleLink, boolean openInternal) {
        ApplicationContext appContext = ApplicationContext.get(sourceContext);
        Api.pendingArticleLink = null;

        if (TextUtils.isEmpty(articleLink.link) || ProviderUtils.openInAppLink(appContext, articleLink.link, articleLink.providerId)) {
            return;
        }

        if (!openInternal || articleLink.link.startsWith("market://")) {
            openArticleInExternalApp(appContext, articleLink);
        }
        else {
            openUrlInInternalReader(sourceContext, articleLink);
        }
    }

    /**
     * Passes the processed URL and the serialized ArticleLink to ReaderActivity. An application
     * context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK for that case only.
     */
    private void openUrlInInternalReader (Context sourceContext, ArticleLink articleLink) {
        ApplicationContext appContext = ApplicationContext.get(sourceContext);
        String processedArticleUrl = ProviderUtils.getProviderArticleUrl(appContext, articleLink.link, articleLink.providerId, true);

        log("Opening URL: " + processedArticleUrl);

        Intent intent = new Intent(appContext, ReaderActivity.class);
        intent.putExtra("url", processedArticleUrl);
        intent.putExtra("ArticleLink", articleLink.toString());

        if (sourceContext instanceof ApplicationContext) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            sourceContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // browser app not exist
            Toast.makeText(appContext, appContext.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With an interstitial (ad type 1) loaded, the link is stored as pending along with the time,
     * then opened when the ad closes. Without one, it opens at once and the skipped ad is recorded
     * in Analytics. Both paths open through the application context.
     */
    public void openLinkWithInterstitial (Context sourceContext, final ArticleLink articleLink, AdsProvider adsProvider, final boolean openInInternalBrowser) {
        final ApplicationContext appContext = ApplicationContext.get(sourceContext);

        // 1: interstitial ad
        if (adsProvider != null && adsProvider.isAdLoaded(1)) {
            log("openLinkWithInterstitial " + articleLink.toString());
            Api.pendingArticleLink = articleLink;
            Api.pendingLinkTime = System.currentTimeMillis();
            adsProvider.setOnInterstitialAdClose(new Runnable() {
                @Override
                public void run() {
                    Api.this.openLink(appContext, articleLink, openInInternalBrowser);
                }
            });
            adsProvider.showInterstitial();
        }
        else {
            openLink(appContext, articleLink, openInInternalBrowser);
            Analytics.getInstance(appContext).sendEvent("Ads", "Cancel Interstitial Ad", "No Ad Loaded");
        }
    }

    /**
     * Type-1 links that FBUtils recognizes as Facebook URLs open in the installed Facebook app;
     * all others open in a browser with the processed URL. An empty link opens nothing, although
     * the processed URL is still logged.
     */
    public void openArticleInExternalApp (ApplicationContext applicationContext, ArticleLink articleLink) {
        String processedArticleUrl = ProviderUtils.getProviderArticleUrl(applicationContext, articleLink.link, articleLink.providerId, false);

        log("Opening URL: " + processedArticleUrl);

        if (!TextUtils.isEmpty(articleLink.link)) {
            if (articleLink.type == 1 && FBUtils.getInstance().isFacebookUrl(articleLink.link) && Utils.isPackageInstalled("com.facebook.katana", applicationContext)) {
                openArticleInFbApp(applicationContext, articleLink.link);
            }
            else {
                openUrlInExternalBrowser(applicationContext, processedArticleUrl);
            }
        }
    }

    private void openArticleInFbApp(ApplicationContext applicationContext, String articleUrl) {
        String postId = articleUrl.substring(articleUrl.indexOf("facebook.com/") + "facebook.com/".length(), articleUrl.length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + postId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app handles the fb scheme, the original unprocessed URL is opened in a
            // browser.
            openUrlInExternalBrowser(applicationContext, articleUrl);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Passing this app's package as Browser.EXTRA_APPLICATION_ID lets the browser reuse one window
     * for links from this app. NEW_TASK is needed because the start comes from an application
     * context.
     */
    public void openUrlInExternalBrowser(ApplicationContext applicationContext, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, applicationContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // browser app not exist
            Toast.makeText(applicationContext, applicationContext.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the channels_db.csv asset. Columns are: 0 name, 1 domain, 2 package names joined by
     * ';', 3 location, 4 fixed flag, 5 category, 6 feed URL or channel id. When
     * shouldIgnoreEmptyCategory is set, rows with an empty location are skipped. A row that throws
     * is logged and left out.
     */
    public List<ProviderData> readChannelsDB (boolean shouldIgnoreEmptyCategory) {
        List<ProviderData> providerDatas = new ArrayList<>();

        CSVReader reader = null;

        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("channels_db.csv")), 1);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                ProviderData providerData = new ProviderData();
                try {
                    if (!shouldIgnoreEmptyCategory || !TextUtils.isEmpty(nextLine[3])) {
                        // Boolean.valueOf is true only for "true", ignoring case, so any other
                        // text marks the row as custom.
                        providerData.isCustom = !Boolean.valueOf(nextLine[4]);
                        if (providerData.isCustom) {
                            providerData.providerId = providerData.channelId = String.valueOf(nextLine[6].hashCode());
                            providerData.rssUrl = nextLine[6];
                            if (!TextUtils.isEmpty(nextLine[3])) {
                                providerData.location = nextLine[3];
                                providerData.setCategory(providerData.location);
                            }
                            else {
                                providerData.setCategory(nextLine[5]);
                            }
                            providerData.setProviderName(nextLine[0]);
                            if (!TextUtils.isEmpty(nextLine[2])) {
                                providerData.packageNames = nextLine[2].split(";");
                            }
                        } else {
                            // Fixed rows reuse the shared object from Providers.providersByKey, so
                            // the domain set below is written onto that shared entry.
                            providerData = Providers.providersByKey.get(getProviderId(nextLine[6]));
                        }
                        providerData.domain = nextLine[1];

                        providerDatas.add(providerData);
                    }
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        
        return providerDatas;
    }

    /**
     * Reads the locations.csv asset with columns name, latitude, longitude, state. Empty
     * coordinates keep the LocationData defaults. Unlike readChannelsDB, a row that throws partway
     * is still added with the fields set so far.
     */
    public List<LocationData> readLocationsDB () {
        List<LocationData> locationDatas = new ArrayList<>();

        CSVReader reader = null;

        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("locations.csv")), 1);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                LocationData locationData = new LocationData();
                try {
                    locationData.name = nextLine[0];
                    if (!TextUtils.isEmpty(nextLine[1])) {
                        locationData.latitude = Double.valueOf(nextLine[1]);
                    }
                    if (!TextUtils.isEmpty(nextLine[2])) {
                        locationData.longitude = Double.valueOf(nextLine[2]);
                    }
                    locationData.state = nextLine[3];
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
                locationDatas.add(locationData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }

        return locationDatas;
    }

    /**
     * Defaults to "". readFixedProviders lowercases this value before matching.
     */
    public String getUserCountry() {
        return generalPrefs.getString("com.floaters.b4f.gnrlprf70", "");
    }

    public void setUserCountry (String userCountry) {
        generalPrefs.put("com.floaters.b4f.gnrlprf70", userCountry).apply();
    }

    /**
     * The stored value is a comma-joined list. With nothing stored, the result is just the
     * device's current language.
     */
    public List<String> getUserLanguages () {
        String languages = generalPrefs.getString("com.floaters.b4f.gnrlprf69", "");
        List<String> resultLangs;
        try {
            if (TextUtils.isEmpty(languages)) {
                resultLangs = Collections.singletonList(Locale.getDefault().getLanguage());
            }
            else {
                resultLangs = Arrays.asList(languages.split(","));
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
            resultLangs = Collections.emptyList();
        }
        return resultLangs;
    }

    /**
     * One language is returned as is. With several, the device language wins if present, otherwise
     * the first. An empty list gives null. Example: [fr, en] on an English device gives "en".
     */
    public String getUserDefaultLanguage () {
        String defaultLanguage = null;
        List<String> languages = getUserLanguages();
        if (languages.size() == 1) {
            defaultLanguage = languages.get(0);
        }
        else if (languages.size() > 1) {
            String deviceDefaultLang = Locale.getDefault().getLanguage();
            for (String language : languages) {
                if (TextUtils.equals(language, deviceDefaultLang)) {
                    defaultLanguage = language;
                    break;
                }
            }
            if (defaultLanguage == null) {
                defaultLanguage = languages.get(0);
            }
        }
        return defaultLanguage;
    }

    public void setUserLanguages (List<String> userLanguages) {
        generalPrefs.put("com.floaters.b4f.gnrlprf69", TextUtils.join(",", userLanguages)).apply();
    }

    /**
     * Collects the distinct supported languages of every available Locale whose country code
     * matches, ignoring case. Falls back to the device language, so the list is never empty.
     */
    public ArrayList<String> getLanguageByCountry(String countryName) {
        ArrayList<String> userCountryLanguages = new ArrayList<String>();

        List<String> allSupportedLanguages = Arrays.asList(BuildConfig.supportedLocales);

        if (!TextUtils.isEmpty(countryName)) {
            Locale[] allLocales = Locale.getAvailableLocales();

            for (Locale locale : allLocales) {
                if (locale.getCountry().equalsIgnoreCase(countryName)) {
                    // In case we want to show that language
                    if (allSupportedLanguages.contains(locale.getLanguage()) && !userCountryLanguages.contains(locale.getLanguage())) {
                        userCountryLanguages.add(locale.getLanguage());
                    }
                }
            }
        }

        if (userCountryLanguages.isEmpty()) {
            userCountryLanguages.add(Locale.getDefault().getLanguage());
        }

        return userCountryLanguages;
    }

    /**
     * Asks Geocoder, in the US locale, for one result and returns it. A null location, an
     * exception or an empty result gives null; an IOException is swallowed without logging.
     */
    public Address getAddressFromLocation (Location location) {
        Address bestResult = null;

        if (location != null) {
            Geocoder gCoder = new Geocoder(context, Locale.US);
            List<Address> addresses = null;
            try {
                addresses = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (addresses != null && !addresses.isEmpty()) {
                bestResult = addresses.get(0);
            }
        }

        return bestResult;
    }

    public String getCountryFromLocation (Location location) {
        String countryCode = null;
        Address bestResult = getAddressFromLocation(location);
        if (bestResult != null) {
            countryCode = bestResult.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Only US addresses give a result. Locations whose state equals the address's admin area are
     * kept; a single match wins outright. Otherwise the nearest location is picked from the
     * matches, or from the whole list if none matched, with 0 meaning no distance yet. Non-US or
     * unresolved locations give null.
     */
    public String getDefaultLocation (Location location, List<LocationData> locationDatas) {
        String bestLocation = null;
        if (location != null) {
            Address address = getAddressFromLocation(location);
            if (address != null) {
                if (TextUtils.equals(address.getCountryCode(), "US")) {
                    float shortestDist = 0;
                    List<LocationData> filteredLocations = new ArrayList<>();
                    for (LocationData locationData : locationDatas) {
                        if (TextUtils.equals(address.getAdminArea(), locationData.state)) {
                            filteredLocations.add(locationData);
                        }
                    }
                    // Together the two checks mean exactly one match.
                    if (!filteredLocations.isEmpty() && filteredLocations.size() <= 1) {
                        bestLocation = filteredLocations.get(0).name;
                    }
                    else {
                        List<LocationData> computeSet = !filteredLocations.isEmpty() ? filteredLocations : locationDatas;
                        for (LocationData locationData : computeSet) {
                            Location channelLocation = new Location("dest");
                            channelLocation.setLatitude(locationData.latitude);
                            channelLocation.setLongitude(locationData.longitude);
                            float dist = location.distanceTo(channelLocation);
                            if (shortestDist == 0 || dist < shortestDist) {
                                shortestDist = dist;
                                bestLocation = locationData.name;
                            }
                        }
                    }
                }
            }
        }
        return bestLocation;
    }

    /**
     * Keeps only custom channels whose location equals the given one. A null location matches
     * channels with no location.
     */
    public List<ProviderData> getDefaultLocalChannels(List<ProviderData> channels, String location) {
        List<ProviderData> channelDatas = new ArrayList<>();
        for (ProviderData channelData : channels) {
            if (channelData.isCustom && TextUtils.equals(channelData.location, location)) {
                channelDatas.add(channelData);
            }
        }
        return channelDatas;
    }

    /**
     * A channel is enabled when any of its packages is installed. Failing that, its domain must
     * appear as a substring in a bookmark or in one of the 10 most visited URLs. The checks stop
     * at the first hit, and a channel with an empty domain can only match by package.
     */
    public List<ProviderData> getDefaultEnabledChannels(List<ProviderData> channels) {
        List<ProviderData> enabledChannelDatas = new ArrayList<>();
        List<String> bookmarks = Utils.getBookmarks(context);
        List<String> mostVisited = Utils.getMostVisitedUrls(context, 10);

        for (ProviderData providerData : channels) {
            boolean shouldBeEnabled = false;
            if (providerData.packageNames != null) {
                for (String packageName : providerData.packageNames) {
                    if (Utils.isPackageInstalled(packageName, context)) {
                        shouldBeEnabled = true;
                        break;
                    }
                }
            }
            if (!shouldBeEnabled && !TextUtils.isEmpty(providerData.domain)) {
                for (String bookmarkUrl : bookmarks) {
                    if (bookmarkUrl.contains(providerData.domain)) {
                        shouldBeEnabled = true;
                        break;
                    }
                }
            }
            if (!shouldBeEnabled&& !TextUtils.isEmpty(providerData.domain)) {
                for (String mostVisitedUrl : mostVisited) {
                    if (mostVisitedUrl.contains(providerData.domain)) {
                        shouldBeEnabled = true;
                        break;
                    }
                }
            }
            if (shouldBeEnabled) {
                enabledChannelDatas.add(providerData);
            }
        }

        return enabledChannelDatas;
    }

    /**
     * Sends every message through Utils.d under the tag "Api".
     */
    private void log(String log) {
        Utils.d(log, "Api");
    }
}
