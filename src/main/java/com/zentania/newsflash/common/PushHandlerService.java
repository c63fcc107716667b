/*
 * Started service that turns push extras into app state. An article payload is parsed, stamped as
 * a push and passed to ArticleHandler, while an upgrade message records the announced version
 * through Api. onStartCommand does this work inline and then stops the service.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zentania.newsflash.common.datasets.Article;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service only runs when started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("alertData")) {
                handleArticle(intent.getStringExtra("alertData"));
            } else if (intent.hasExtra("type") && TextUtils.equals(intent.getStringExtra("type"), "upgrade")) {
                setUpgradeNotification(intent.getStringExtra("messageData"));
            }
        }

        // Both handlers run synchronously above, so stopping here comes after their work; intents
        // with neither extra simply stop the service.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleArticle(String articleAsJson) {

        ApplicationContext appContext = ApplicationContext.get(this);

        ArticleHandler articleHandler = new ArticleHandler(appContext);
        if (articleAsJson != null) {
            Article article = Article.fromJson(articleAsJson);
            if (article != null) {
                // Arrival time, the channel looked up from the provider id, and the push flag are
                // all set before the article is handed on.
                article.arrivalDate = System.currentTimeMillis();
                article.channel = Api.getInstance(appContext).getChannelId(article.providerId);
                article.isPush = true;
                // Publish dates more than two hours in the future are reset to now
                if (article.publishDate > System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2) {
                    // A push at 10:00 with a publish date of 13:00 lies past the 12:00 limit and
                    // becomes 10:00; 11:30 would be kept.
                    article.publishDate = System.currentTimeMillis();
                }
                articleHandler.handleArticle(article);
            }
        }

    }

    private void setUpgradeNotification(String messageData) {

        try {
            JSONObject msgData = new JSONObject(messageData);
            Api api = Api.getInstance(ApplicationContext.get(this));
            // Only the version field is read; a parse error or a missing field is logged and
            // nothing is stored.
            api.setUpdateDialogVersion(msgData.getString("version"));
        } catch (JSONException e) {
            logMessage("Error parsing update json");
        }
    }

    void logMessage(String msg) {
        Utils.logDebug(msg, PushHandlerService.class.getSimpleName());
    }
}
