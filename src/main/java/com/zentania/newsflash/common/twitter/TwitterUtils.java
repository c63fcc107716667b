/*
 * Wraps Twitter sign-in, user lookup and timeline fetching behind one lazily created instance that
 * holds the active session. Login either reuses the session that the SDK already has or runs the
 * SDK's authorization flow. showLoginDialog chains a prompt dialog, the login and a retry dialog
 * through a TaskRunner. The lookup methods build a CustomTwitterApiClient on the stored session,
 * log error statuses through handleResponseError, convert users into TwitterSearchResult objects
 * and answer the listener with an empty list when a request fails. getTweets turns a user's
 * timeline into TwitterArticle objects through extractTweet. BatchRequest plugs this into the
 * batch article loader and stores the newest tweet id for each provider, to use as the next
 * since_id.
 */
package com.zentania.newsflash.common.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.text.Html;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.BatchArticlesRequest;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.TaskRunner;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.dialogs.SocialConnectDialog;
import com.zentania.newsflash.common.dialogs.SocialConnectFailedDialog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.UrlEntity;
import com.twitter.sdk.android.core.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TwitterUtils {

    private static TwitterUtils instance = null;
    /**
     * Matches Twitter's created_at text: day name, month name, day, time, zone offset and year.
     * Locale.ENGLISH lets the day and month names parse on devices set to other languages. Every
     * extractTweet call shares this one instance.
     */
    SimpleDateFormat dateFormat;
    /**
     * Guards only the creation of instance in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Null until a session exists. The constructor sets it from the SDK, and a successful login
     * replaces it. Every request client is built from it.
     */
    private TwitterSession session;
    /**
     * Kept from the start of login until onActivityResult, so the authorization result reaches the
     * same client. It is cleared afterwards.
     */
    TwitterAuthClient authClient;

    /**
     * With Twitter unsupported, session stays null, so isLoggedIn reports false for the life of
     * the instance.
     */
    private TwitterUtils() {
        if (Common.isTwitterSupported()) {
            session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        }
        dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    }

    /**
     * The lock makes concurrent first calls create a single instance.
     */
    public static TwitterUtils getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TwitterUtils();
            }
        }
        return instance;
    }

    /**
     * Calls listener.onSuccess at once when already logged in, and onFailure at once when Twitter
     * is unsupported. Otherwise it queues three tasks in order: a prompt dialog, the login itself,
     * and a failure dialog that can rerun the login task.
     */
    public void showLoginDialog(final Activity activity, final String message, final OnLoginListener listener) {
        if (!Common.isTwitterSupported()) {
            if (listener != null) listener.onFailure();
            return;
        }
        if (!isLoggedIn()) {
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    SocialConnectDialog dialog = new SocialConnectDialog(activity, message, 3);
                    dialog.setOnSelectionListener(new SocialConnectDialog.ActionSelection() {
                        @Override
                        public void onConfirm() {
                            // Only confirming the prompt finishes this task. Calling onFinish lets
                            // the runner go on to the login task.
                            onFinish();
                        }
                    });
                    dialog.showDlg();
                }
            });
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // The login task stores itself under "task" so the failure dialog's retry can hand
                    // it to onFinish.
                    putData("task", getTask());
                    login(activity, new OnLoginListener() {
                        @Override
                        public void onSuccess() {
                            // "success" carries the outcome and "message" the error text to the third task. A
                            // failed login does not notify the listener here; the listener hears
                            // of failure only when the user cancels the failure dialog.
                            putData("success", true);
                            if (listener != null) listener.onSuccess();
                            onFinish();
                        }

                        @Override
                        public void onFailure() {
                            putData("success", false);
                            putData("message", activity.getString(R.string.twitter_connect_error));
                            onFinish();
                        }
                    });
                }
            });
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // A missing "success" counts as failure. A missing "canRetry" defaults to true.
                    Boolean success = getData("success", false);
                    // On success this task shows nothing, because the login task has already told
                    // the listener.
                    if (!success) {
                        SocialConnectFailedDialog dialog = new SocialConnectFailedDialog(activity, getData("message", ""), getData("canRetry", true));
                        dialog.setOnSelectionListener(new SocialConnectFailedDialog.ActionSelection() {
                            @Override
                            public void onRetry() {
                                onFinish(getData("task"));
                            }

                            @Override
                            public void onCancel() {
                                onFinish();
                                if (listener != null) listener.onFailure();
                            }
                        });
                        dialog.showDlg();
                    }
                }
            });
            taskRunner.run();
        } else {
            if (listener != null) listener.onSuccess();
        }
    }


    /**
     * Throws RuntimeException when not logged in, before any request is made. Results arrive on
     * the listener, and a failed request yields an empty list rather than an error.
     */
    public void searchUsers(final String query, final OnActionListener<List<TwitterSearchResult>> listener) {
        if (!isLoggedIn()) {
            throw new RuntimeException("Not logged in to twitter");
        }
        CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        // include_entities is false, so users come back without their entity data.
        client.getCustomService().searchUsers(false, query, new Callback<List<User>>() {
            @Override
            public void success(Result<List<User>> result) {

                // Only logs a bad status or an empty result. It does not stop processing, so any
                // data that arrived is still parsed.
                handleResponseError(result);

                List<TwitterSearchResult> searchResults = new ArrayList<>();
                if (result != null && result.data != null && !result.data.isEmpty()) {
                    searchResults.addAll(parseUsersList(result.data));
                }
                listener.onComplete(searchResults);
            }

            @Override
            public void failure(TwitterException exception) {
                logDebug("Failed searching users: " + query);
                ExceptionHandler.logException(exception, "RequestType", "searchUsers");
                listener.onComplete(new ArrayList<TwitterSearchResult>());

            }
        });
    }

    /**
     * Follows the same flow as searchUsers but looks up by screen name. A 404, meaning the name
     * was not found, is only logged locally and not reported to the exception handler.
     */
    public void getUserByScreenName(final String userScreenName, final OnActionListener<List<TwitterSearchResult>> listener) {
        if (!isLoggedIn()) {
            throw new RuntimeException("Not logged in to twitter");
        }

        CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        client.getCustomService().getUsers(false, null, userScreenName, new Callback<List<User>>() {
            @Override
            public void success(Result<List<User>> result) {
                handleResponseError(result, false);
                List<TwitterSearchResult> searchResults = new ArrayList<>();
                if (result != null && result.data != null && !result.data.isEmpty()) {
                    searchResults.addAll(parseUsersList(result.data));
                }
                listener.onComplete(searchResults);
            }

            @Override
            public void failure(TwitterException exception) {
                logDebug("Failed get user with screen name " + userScreenName);
                ExceptionHandler.logException(exception, "RequestType", "searchUsers");
                listener.onComplete(new ArrayList<TwitterSearchResult>());

            }
        });

    }

    /**
     * Asks for up to 50 followed accounts.
     */
    public void getFollowedUsers(final OnActionListener<List<TwitterSearchResult>> listener) {
        getFollowedUsers(listener, 50);
    }

    /**
     * Makes two requests in sequence: friends/ids returns up to count numeric ids, and
     * users/lookup on those ids returns the profiles. Throws when not logged in. A failure at
     * either step, or an empty id list, ends in an empty list.
     */
    public void getFollowedUsers(final OnActionListener<List<TwitterSearchResult>> listener, int count) {
        if (!isLoggedIn()) {
            throw new RuntimeException("Not logged in to twitter");
        }
        // Declared final so the nested callback can reuse the same client for the second request.
        final CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        client.getCustomService().getFriendIds(count, new Callback<FriendsResult>() {
            @Override
            public void success(Result<FriendsResult> result) {

                handleResponseError(result);
                // With no ids, the lookup is skipped and the else branch gives the listener an
                // empty list.
                if (result != null && result.data != null && result.data.ids.length > 0) {
                    // Joins the ids with commas, the form that user_id takes. For example, ids 11,
                    // 22 and 33 become "11,22,33".
                    StringBuilder sb = new StringBuilder();
                    boolean isFirst = true;
                    for (long id : result.data.ids) {
                        if (!isFirst) {
                            sb.append(",");
                        } else {
                            isFirst = false;
                        }
                        sb.append(id);
                    }


                    // screen_name is null, so only user_id is sent.
                    client.getCustomService().getUsers(false, sb.toString(), null, new Callback<List<User>>() {
                        @Override
                        public void success(Result<List<User>> result) {

                            handleResponseError(result);

                            List<TwitterSearchResult> searchResults = new ArrayList<>();
                            if (result != null && result.data != null && !result.data.isEmpty()) {
                                searchResults.addAll(parseUsersList(result.data));
                            }
                            listener.onComplete(searchResults);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            logDebug("Failed getting users");
                            ExceptionHandler.logException(exception, "RequestType", "getUsers");
                            listener.onComplete(new ArrayList<TwitterSearchResult>());

                        }
                    });
                } else {
                    listener.onComplete(new ArrayList<TwitterSearchResult>());
                }
            }

            @Override
            public void failure(TwitterException exception) {
                logDebug("Failed getting friends ids");
                ExceptionHandler.logException(exception, "RequestType", "GetFriendsIds");
                listener.onComplete(new ArrayList<TwitterSearchResult>());
            }
        });
    }


    private List<TwitterSearchResult> parseUsersList(List<User> users) {
        ArrayList<TwitterSearchResult> searchResults = new ArrayList<>();

        for (User u : users) {
            TwitterSearchResult result = new TwitterSearchResult();
            result.url = String.valueOf(u.id);
            result.title = u.name;
            // When a profile image URL is present, the HTTPS URL is used with "_normal" replaced
            // by "_bigger". Otherwise imageUrl stays unset.
            if (!TextUtils.isEmpty(u.profileImageUrl)) {
                result.imageUrl = u.profileImageUrlHttps.replace("_normal", "_bigger");
            }
            result.subtitle = u.description;
            result.screenName = u.screenName;
            result.handle = "@" + u.screenName;
            searchResults.add(result);
        }

        return searchResults;
    }

    /**
     * Takes the user id from the provider's rssUrl, so that field must hold a numeric Twitter user
     * id.
     */
    public void getTweets(ProviderData providerData, String lastTwitterId, OnActionListener<List<TwitterArticle>> listener, int maxCount) {
        getTweets(providerData.rssUrl, providerData.getProviderName(), lastTwitterId, listener, maxCount);
    }

    /**
     * userId must parse as a long, or Long.valueOf throws before any request is made. A
     * maxCount of zero or less means 50. since_id is sent only when lastTwitterId parses to a
     * positive number. An unparsable value is logged and the newest tweets are fetched unbounded.
     * Replies are excluded and retweets are included.
     */
    public void getTweets(final String userId, final String providerName, String lastTwitterId, final OnActionListener<List<TwitterArticle>> listener, int maxCount) {
        logDebug("Fetching tweets for " + userId + ": " + providerName + " | since " + lastTwitterId);
        CustomTwitterApiClient client = new CustomTwitterApiClient(session);

        int count = maxCount > 0 ? maxCount : 50;
        long sinceId = 0L;
        if (lastTwitterId != null) {
            try {
                sinceId = Long.valueOf(lastTwitterId);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }
        // Arguments in order: user_id, no screen_name, count, since_id only when positive, no
        // max_id, trim_user false, exclude_replies true, contributor_details true and include_rts
        // true. trim_user must stay false because extractTweet reads the author's name, screen
        // name and avatar from each tweet.
        client.getCustomService()
                .userTimeline(Long.valueOf(userId), null, count, sinceId > 0 ? sinceId : null, null, false, true, true, true, new Callback<List<ExtendedTweet>>() {
                    @Override
                    public void success(Result<List<ExtendedTweet>> result) {
                        logDebug("Got tweets for " + userId + ": " + providerName);
                        // Only logs. A bad status still falls through to parse whatever data
                        // arrived.
                        handleResponseError(result);
                        // If any tweet fails to convert, the error is logged and the listener gets
                        // an empty list, as on a failed request.
                        try {
                            List<TwitterArticle> articles = new ArrayList<TwitterArticle>();
                            if (result != null && result.data != null && !result.data.isEmpty()) {
                                for (ExtendedTweet tweet : result.data) {
                                    // Every article gets a provider id built from userId and not
                                    // from the tweet's author, so retweets stay under the followed
                                    // account.
                                    TwitterArticle article = extractTweet(tweet, userId);
                                    articles.add(article);
                                }
                            }
                            // Articles keep the API's order. BatchRequest takes the first one as
                            // the newest.
                            listener.onComplete(articles);
                        } catch (Exception e) {
                            logError("error getting posts for " + userId + ": " + providerName);
                            ExceptionHandler.logException(e);
                            listener.onComplete(new ArrayList<TwitterArticle>());
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        logDebug("Failed getting user posts");
                        // Failures with no message, or whose message shows a DNS or connection
                        // error, are only logged locally. All other failures go to the exception
                        // handler. Either way the listener receives an empty list.
                        if (!TextUtils.isEmpty(exception.getMessage())
                                && !exception.getMessage().contains("No address associated with hostname")
                                && !exception.getMessage().contains("failed to connect to api.twitter.com")) {
                            ExceptionHandler.logException(exception, "Request_Type", "getPosts");
                        } else {
                            logError(exception);
                        }
                        listener.onComplete(new ArrayList<TwitterArticle>());
                    }
                });
    }

    /**
     * Builds one article from a tweet. It sets the ids, link and date first, then picks an image
     * or video preview from the entities, then folds in any quoted tweet, then takes text and
     * author from the retweeted status if there is one, and last rewrites the text. Throws
     * ParseException when createdAt does not match dateFormat.
     */
    public TwitterArticle extractTweet(ExtendedTweet tweet, String filterId) throws ParseException {
        TwitterArticle article = new TwitterArticle();
        // The provider id and the channel both come from filterId. For example, filterId "12345"
        // gives "tw_12345".
        article.providerId = getProviderId(filterId);
        article.channel = article.providerId;
        article.arrivalDate = System.currentTimeMillis();
        article.providerName = tweet.user.name;
        article.publishDate = dateFormat.parse(tweet.createdAt).getTime();
        article.articleId = tweet.idStr;
        article.twitterId = tweet.idStr;
        article.link = getTweetLink(tweet.user.screenName, tweet.idStr);
        ArrayList<String> urlsToRemove = new ArrayList<>();
        HashMap<String, String> urlsToAdd = new HashMap<>();
        MediaEntity imageEnt = null;
        ArrayList<UrlEntity> urlEntities = new ArrayList<>();


        // extendedEntities take priority. Their first media item becomes imageEnt, and their URL
        // list drives the previews. Their short URLs are mapped to display URLs for the text
        // rewrite.
        if (tweet.extendedEntities != null) {

            if (tweet.extendedEntities.media != null && !tweet.extendedEntities.media.isEmpty()) {
                imageEnt = tweet.extendedEntities.media.get(0);
            }

            if (tweet.extendedEntities.urls != null && !tweet.extendedEntities.urls.isEmpty()) {
                urlEntities.addAll(tweet.extendedEntities.urls);
                for (UrlEntity ent : tweet.extendedEntities.urls) {
                    urlsToAdd.put(ent.url, ent.displayUrl);
                }
            }
        }
        // Plain entities supply the media and the URL list only when extendedEntities gave none.
        // Their URLs are always added to urlsToAdd and overwrite any entry with the same short
        // URL.
        if (tweet.entities != null) {

            if (imageEnt == null) {
                if (tweet.entities.media != null && !tweet.entities.media.isEmpty()) {
                    imageEnt = tweet.entities.media.get(0);
                }
            }

            if (tweet.entities.urls != null && !tweet.entities.urls.isEmpty()) {
                if (urlEntities.isEmpty()) {
                    urlEntities.addAll(tweet.entities.urls);
                }
                for (UrlEntity ent : tweet.entities.urls) {
                    urlsToAdd.put(ent.url, ent.displayUrl);
                }
            }
        }
        // Scans every URL entity. A later video match overwrites imageUrl, type and attachmentLink
        // from an earlier one. Other URLs fill attachmentLink only while it is empty.
        if (!urlEntities.isEmpty()) {
            for (UrlEntity urlEnt : urlEntities) {
                // Vine or amp.twimg.com video links use the link itself as imageUrl, with a fixed
                // 640x480 size and a placeholder. The short URL is also queued for removal from
                // the text.
                if (urlEnt.expandedUrl.startsWith("https://vine.co/v/") || urlEnt.expandedUrl.contains("amp.twimg.com/v/")) {
                    //vine
                    article.tweetType = "video";
                    article.imageUrl = urlEnt.expandedUrl;
                    article.imageWidth = 640;
                    article.imageHeight = 480;
                    article.attachmentLink = urlEnt.expandedUrl;
                    article.usePlaceholder = true;
                    urlsToRemove.add(urlEnt.url);
                } else if (urlEnt.expandedUrl.startsWith("https://www.youtube.com") || urlEnt.expandedUrl.startsWith("http://www.youtube.com")) {
                    //youtube url in format https://www.youtube.com/watch?v=SzDY3HWtWx8
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                    sanitizer.registerParameter("v", UrlQuerySanitizer.getAllButNulLegal());
                    sanitizer.parseUrl(urlEnt.expandedUrl);
                    String youtubeVideoId = sanitizer.getValue("v");
                    if (!TextUtils.isEmpty(youtubeVideoId)) {
                        article.imageUrl = "http://img.youtube.com/vi/" + youtubeVideoId + "/mqdefault.jpg";
                        article.tweetType = "video";
                        article.imageWidth = 320;
                        article.imageHeight = 180;
                        article.attachmentLink = urlEnt.expandedUrl;
                    }
                } else if (urlEnt.expandedUrl.startsWith("http://youtu.be/") || urlEnt.expandedUrl.startsWith("https://youtu.be/")) {
                    //youtube url in format http://youtu.be/zAmUA_kp2aw?a
                    String youtubeVideoId = null;
                    if (urlEnt.expandedUrl.contains("?")) {
                        youtubeVideoId = urlEnt.expandedUrl.substring(urlEnt.expandedUrl.indexOf("youtu.be/") + "youtu.be/".length(), urlEnt.expandedUrl.indexOf("?"));
                    } else {
                        youtubeVideoId = urlEnt.expandedUrl.substring(urlEnt.expandedUrl.indexOf("youtu.be/") + "youtu.be/".length());
                    }
                    if (!TextUtils.isEmpty(youtubeVideoId) && !youtubeVideoId.contains("/")) {
                        article.imageUrl = "http://img.youtube.com/vi/" + youtubeVideoId + "/mqdefault.jpg";
                        article.tweetType = "video";
                        article.imageWidth = 320;
                        article.imageHeight = 180;
                        article.attachmentLink = urlEnt.expandedUrl;
                    }
                }
                // Any other URL becomes the attachment link if none is set yet. The check after
                // the media handling clears it again when no image was found.
                if (TextUtils.isEmpty(article.attachmentLink)) {
                    article.attachmentLink = urlEnt.expandedUrl;
                }
            }
        }

        // Media overrides any URL preview type. The medium size gives the dimensions, and its URL
        // is used only when both sides are positive and one exceeds 100. For example, 600x400
        // passes, while 90x90 and 0x300 do not. The media short URL is removed from the text
        // whenever sizes exist.
        if (imageEnt != null) {
            article.tweetType = imageEnt.type;
            if (imageEnt.sizes != null) {
                article.imageWidth = imageEnt.sizes.medium.w;
                article.imageHeight = imageEnt.sizes.medium.h;
                if ((article.imageHeight > 100 || article.imageWidth > 100) && article.imageHeight > 0 && article.imageWidth > 0) {
                    article.imageUrl = imageEnt.mediaUrlHttps + ":medium";
                    if (TextUtils.isEmpty(article.attachmentLink)) {
                        article.attachmentLink = imageEnt.expandedUrl;
                    }
                }
                urlsToRemove.add(imageEnt.url);
            }
        }

        // An attachment link without a preview image is dropped, so a tweet without a preview
        // carries no attachmentLink.
        if (TextUtils.isEmpty(article.imageUrl)) {
            article.attachmentLink = null;
        }

        // Converts the quoted tweet recursively with the same filterId. Its content becomes
        // summary and its screen name goes into text. Its preview is used only when this tweet has
        // no attachment link of its own.
        if (tweet.quotedStatus != null) {
            TwitterArticle quotedTweet = extractTweet(tweet.quotedStatus, filterId);
            article.summary = quotedTweet.content;
            article.text = quotedTweet.screenName;
            if (TextUtils.isEmpty(article.attachmentLink)) {
                article.attachmentLink = quotedTweet.attachmentLink;
                article.imageUrl = quotedTweet.imageUrl;
                article.imageWidth = quotedTweet.imageWidth;
                article.imageHeight = quotedTweet.imageHeight;
            }
        }

        // For a retweet, the title names both accounts, for example "A Retweeted B". The content,
        // screen name and avatar come from the original tweet.
        if (tweet.retweetedStatus == null) {
            article.title = tweet.user.name;
            article.content = tweet.text;
            article.screenName = tweet.user.screenName;
            article.profilePic = tweet.user.profileImageUrlHttps.replace("_normal", "_bigger");
        } else {
            article.title = tweet.user.name + " Retweeted " + tweet.retweetedStatus.user.name;
            article.content = tweet.retweetedStatus.text;
            article.screenName = tweet.retweetedStatus.user.screenName;
            article.profilePic = tweet.retweetedStatus.user.profileImageUrlHttps.replace("_normal", "_bigger");
        }

        // Removal runs before expansion, so a URL that is in both lists disappears rather than
        // being replaced by its display URL.
        for (String s : urlsToRemove) {
            article.content = article.content.replace(s, "");
        }

        for (Map.Entry<String, String> entry : urlsToAdd.entrySet()) {
            article.content = article.content.replace(entry.getKey(), entry.getValue());
        }

        // Newlines become <br/> first because Html.fromHtml collapses raw line breaks. The result
        // is plain text with entities such as &amp; decoded.
        article.content = Html.fromHtml(article.content.trim().replace("\n", "<br/>")).toString();

        return article;
    }

    public String getTweetLink(String screenName, String tweetId) {
        return "http://twitter.com/" + screenName + "/status/" + tweetId;
    }

    /**
     * Reports a 404 like any other error status.
     */
    private void handleResponseError(Result result) {
        handleResponseError(result, true);
    }

    /**
     * A status outside 200 to 399 is logged locally. It is also reported with the request URL
     * unless it is a 404 and reportNotFound is false. For example, 429 is always reported, while
     * 404 is reported only when reportNotFound is true. A null result or response is always
     * reported as an empty result.
     */
    private void handleResponseError(Result result, boolean reportNotFound) {
        if (result != null && result.response != null) {
            if (result.response.getStatus() >= 400 || result.response.getStatus() < 200) {
                String errorMessage = "Error Code" + result.response.getStatus() + ": " + result.response.getReason();
                logError("Got invalid response from twitter: " + errorMessage);
                if (result.response.getStatus() != 404 ||
                        (result.response.getStatus() == 404 && reportNotFound)) {
                    ExceptionHandler.logException(new RuntimeException(errorMessage), "Twitter_Request", result.response.getUrl());
                }
            }
        } else {
            ExceptionHandler.logException(new RuntimeException("Got empty result from twitter"));
        }
    }

    /**
     * Fails at once when Twitter is unsupported or there is no network. When already logged in, it
     * succeeds at once without contacting Twitter. Otherwise it starts the SDK authorization flow,
     * which needs the activity's result forwarded through onActivityResult.
     */
    public void login(Activity activity, final OnLoginListener listener) {
        if (!Common.isTwitterSupported() || !Utils.isNetworkAvailable(activity)) {
            if (listener != null) listener.onFailure();
            return;
        }

        if (!isLoggedIn()) {
            authClient = new TwitterAuthClient();

            authClient.authorize(activity, new Callback<TwitterSession>() {

                @Override
                public void success(Result<TwitterSession> result) {
                    logDebug("login onSuccess");
                    // Stores the session, so isLoggedIn turns true and later clients use it.
                    session = result.data;
                    if (listener != null) listener.onSuccess();
                    Answers.getInstance().logLogin(new LoginEvent().putMethod("twitter").putSuccess(true));

                }

                @Override
                public void failure(TwitterException exception) {
                    logDebug("login onError");

                    // A user cancel is only logged locally, and other errors go to the exception
                    // handler. Both cases end in onFailure and a failed login event.
                    if (exception.getMessage().contains("Authorization failed, request was canceled")) {
                        logError(exception);
                    } else ExceptionHandler.logException(exception);
                    exception.printStackTrace();
                    if (listener != null) listener.onFailure();
                    Answers.getInstance().logLogin(new LoginEvent().putMethod("twitter").putSuccess(false));
                }
            });
        } else {
            if (listener != null) listener.onSuccess();
        }
    }

    /**
     * Forwards a result only while an authorization is pending, then drops the client so that
     * later results are ignored. Exceptions from the SDK are logged rather than thrown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (authClient != null) {

            try {
                authClient.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
            authClient = null;
        }
    }

    /**
     * A user id of 0 counts as having no session.
     */
    public boolean isLoggedIn() {
        return Common.isTwitterSupported() && session != null && session.getUserId() != 0L;
    }


    public String getProviderId(String twitterId) {
        return "tw_" + twitterId;
    }

    /**
     * Each call makes a new BatchRequest bound to the given context.
     */
    public BatchRequest prepareBatchRequest(ApplicationContext appContext) {
        return new BatchRequest(appContext);
    }

    private void logDebug(String log) {
        Utils.d(log, TwitterUtils.class.getSimpleName());
    }

    private void logError(String log) {
        Utils.e(log, TwitterUtils.class.getSimpleName());
    }

    private void logError(Exception exception) {
        Utils.e(exception, TwitterUtils.class.getSimpleName());
    }


    /**
     * Loads the tweets of one provider per call for the batch article loader, starting after the
     * last tweet id stored for that provider.
     */
    public class BatchRequest extends BatchArticlesRequest {
        private ApplicationContext appContext;

        BatchRequest(ApplicationContext appContext) {
            super(appContext);
            this.appContext = appContext;
        }

        @Override
        public void runSingleRequest(final ProviderData providerData, final OnRequestCompleteListener listener) {
            logDebug("Fetching articles for " + providerData.providerId + " : " + providerData.getProviderName());
            TwitterUtils.getInstance()
                    .getTweets(providerData,
                            Api.getInstance(appContext).getLastTwitterIdForProvider(providerData.providerId),
                            new OnActionListener<List<TwitterArticle>>() {
                                @Override
                                public void onComplete(List<TwitterArticle> results) {
                                    // Only a non-empty batch moves the stored id, and it takes the
                                    // first article's tweet id, which is the newest. An empty or
                                    // failed fetch keeps the old id, so the next call asks from
                                    // the same point.
                                    if (results != null && !results.isEmpty()) {
                                        Api.getInstance(appContext).setLastTwitterIdForProvider(providerData.providerId, results.get(0).twitterId);

                                    }
                                    listener.onRequestComplete(results, providerData);
                                }
                            }, 50);
        }

    }
}
