/*
 * Fetches new posts from the user's custom providers on each start, merges them, and hands them to
 * ArticleHandler. onStartCommand queues Facebook and Twitter providers into batch requests and
 * starts a task per RSS provider, each only when Common reports support. Every outstanding fetch
 * is recorded in a map keyed by provider id or batch name. Each completion goes through
 * handleProviderArticles, which adds its results and clears its flag. The last one to finish
 * triggers handleAllArticles and stops the service, and with nothing pending the service stops at
 * once.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CustomProvidersService extends Service {

    /**
     * Set on each start; handleAllArticles reads it later from the completion callbacks.
     */
    private Api api;
    private HashMap<String, Long> providerCrawledTimes;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final ApplicationContext context = ApplicationContext.get(this);
        // Maps each outstanding fetch to true until it completes, and is shared by every callback
        // of this start.
        final HashMap<String, Boolean> pending = new HashMap<String, Boolean>();
        api = Api.getInstance(context);
        providerCrawledTimes = new HashMap<String, Long>();
        // Collects results from all fetches; it is processed only once every entry in pending is
        // false.
        final ArrayList<Article> articles = new ArrayList<Article>();

        FBUtils.BatchPostsRequest fbBatchRequest = FBUtils.getInstance().prepareBatchPostsRequest(context);
        TwitterUtils.BatchRequest twitterBatchRequest = TwitterUtils.getInstance().prepareBatchRequest(context);
        for (final ProviderData provider : api.trimCustomProviders(api.getCustomProviders()).values()) {
            // provider types: 2 = Facebook, 0 = RSS, 3 = Twitter
            if (provider.type == 2 && Common.isFbSupported()) {
                if (FBUtils.getInstance().isLoggedIn()) {
                    // Facebook requests ask only for posts since this provider's last crawl time.
                    long since = api.getLatestProviderCrawledTime(provider.providerId);
                    if (since == 0) {
                        // A Facebook provider that has never been crawled looks back 24 hours.
                        since = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                    }
                    fbBatchRequest.addGetPostsRequest(provider.rssUrl, provider.getProviderName(), since, null, 0, provider.subType);
                }
            } else if (Common.isFeedlySupported() && provider.type == 0) {
                new FeedlyRssTask(provider, null, context, false, new FeedlyRssTask.IOnPostExecute() {

                    @Override
                    public void onPostExecute(List<FeedlyArticle> results) {
                        handleProviderArticles(provider.providerId, articles, pending, results);
                    }

                }).run(provider.rssUrl);
                pending.put(provider.providerId, true);
            } else if (Common.isTwitterSupported() && provider.type == 3) {
                if (TwitterUtils.getInstance().isLoggedIn()) {
                    twitterBatchRequest.addRequest(provider);
                }
            }
            providerCrawledTimes.put(provider.providerId, api.getLatestProviderCrawledTime(provider.providerId));
        }

        // Each batch counts as one pending entry under a fixed key, and is sent only when at least
        // one provider was added to it.
        if (fbBatchRequest.size() > 0) {
            pending.put("fb_batch", true);
            fbBatchRequest.execute(new OnActionListener<List<FbArticle>>() {

                @Override
                public void onComplete(List<FbArticle> results) {
                    handleProviderArticles("fb_batch", articles, pending, results);
                }

            }, 100);
        }

        if (twitterBatchRequest.size() > 0) {
            pending.put("twitter_batch", true);
            twitterBatchRequest.execute(new OnActionListener<List<? extends Article>>() {

                @Override
                public void onComplete(List<? extends Article> results) {
                    handleProviderArticles("twitter_batch", articles, pending, results);
                }

            });
        }
        // No fetch was started, so no callback would ever stop the service.
        if (pending.isEmpty()) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null or empty results still mark the fetch as done, so a provider that returned nothing does
     * not keep the service running.
     */
    private void handleProviderArticles(String providerId, ArrayList<Article> articles, HashMap<String, Boolean> pending, List<? extends Article> results) {
        if (results != null && !results.isEmpty()) {
            articles.addAll(results);
        }
        pending.put(providerId, false);

        if (!pending.containsValue(true)) {
            handleAllArticles(articles);
            stopSelf();
        }
    }

    /**
     * Orders articles oldest first by publish date, then gives them arrival times one millisecond
     * apart starting from now, so arrival order matches publish order. Articles published at 10,
     * 30 and 20 sort to 30, 20, 10, reverse to 10, 20, 30, and get arrival dates now, now+1 and
     * now+2. The commits and the crawl-time update run once, after the loop.
     */
    private void handleAllArticles(List<? extends Article> articles) {
        if (articles != null && !articles.isEmpty()) {
            Common.sortArticles(2, articles);
            Collections.reverse(articles);

            long arrivalDate = System.currentTimeMillis();
            ArticleHandler articleHandler = new ArticleHandler(ApplicationContext.get(this));
            for (Article article : articles) {
                article.arrivalDate = arrivalDate;
                arrivalDate++;
                articleHandler.handleArticle(article, false);
            }
            api.commitLatestArticleTime();
            api.commitLatestPushReceivedTime();

            api.setLatestProviderCrawledTime(articles, true);
        }
    }

}
