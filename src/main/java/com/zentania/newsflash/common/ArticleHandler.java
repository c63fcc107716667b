package com.zentania.newsflash.common;

import android.content.Intent;
import android.text.TextUtils;

import com.zentania.newsflash.common.datasets.Article;

/**
 * Takes in one new article (pushed, polled or a test): stores it and alerts the user with the
 * bubble, sound and vibration, at most once per notification-frequency period.
 */
public class ArticleHandler {

    private final ApplicationContext context;
    private final Api api;

    public ArticleHandler(ApplicationContext context) {
        this.context = context;
        this.api = Api.getInstance(context);
    }

    public void handleArticle(Article article) {
        handleArticle(article, true);
    }

    /**
     * commit only decides whether the latest-time bookkeeping is written at once; the article
     * itself is always stored.
     */
    public void handleArticle(Article article, boolean commit) {
        if (article == null) {
            return;
        }
        // Test articles skip both the provider check and the last-clear check below, so a test
        // always gets through unless its id is already known.
        if (!article.isTest && !api.getIsProviderEnabled(article.providerId)) {
            log("provider not enabled: " + article.providerId);
            return;
        }
        // Deleted articles are checked too, so an article the user removed is not stored again
        // when it is pushed or polled a second time.
        if (isKnown(article)) {
            log("already known: " + article.articleId);
            return;
        }
        // An article published exactly at the last clear time is dropped as well.
        if (!article.isTest && article.publishDate <= api.getLastClearedArticleTime(article.providerId)) {
            log("older than last clear: " + article.articleId);
            return;
        }

        api.saveArticle(article, true);
        api.setLatestArticleTime(article, commit);
        api.setLatestPushReceivedTime(article, commit);

        if (article.isTest || api.getShouldShowNotifications()) {
            long now = System.currentTimeMillis();
            // Test articles always alert. Otherwise, with a frequency of 60000 ms and the last
            // alert 30 s ago, this article is only counted as skipped and added to the badge.
            if (!article.isTest && now - api.getLastNotificationTime() < api.getNotificationFrequency()) {
                api.setNumberOfSkippedNotifications(api.getNumberOfSkippedNotifications() + 1);
                Common.incrementZentaniaNotificationBadge(false, api.getLastZentaniaMiniAppId(), context);
            } else {
                if (api.getShouldUseZentania()) {
                    Common.showZentaniaBubble(article.title, api, context, api.getShouldShowBubbleBadge());
                }
                if (api.getShouldSoundNotification()) {
                    api.startAlarmSound();
                }
                if (api.getShouldVibrate()) {
                    api.startVibrate();
                }
                // Only an alert that fires moves the window, so skipped articles never extend the
                // quiet period.
                api.setLastNotificationTime(now);
                api.clearNumberOfSkippedNotifications();
            }
        }

        // The tab badge counts every stored article, even when notifications are off.
        api.incrementTabBadge();

        // Lets a shown main screen reload its list.
        Intent intent = new Intent("com.floaters.b4f.evt2");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Both lists are scanned in full for every incoming article; ids are compared null-safely.
     */
    private boolean isKnown(Article article) {
        for (Article a : api.getAllArticles()) {
            if (TextUtils.equals(a.articleId, article.articleId)) {
                return true;
            }
        }
        for (Article a : api.getAllDeletedArticles()) {
            if (TextUtils.equals(a.articleId, article.articleId)) {
                return true;
            }
        }
        return false;
    }

    private static void log(String message) {
        Utils.d(message, ArticleHandler.class.getSimpleName());
    }
}
