package com.zentania.newsflash.custom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.PersistentData;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.fb.FBUtils;

import org.json.JSONObject;

/**
 * Api plus the Facebook notifications state: the Facebook tab's badge (unseen notifications) and
 * whether an alert is pending. Only this state is used from here; the provider methods stay with
 * Api.getInstance.
 */
public class ExtendedApi extends Api {

    /**
     * 15 × 60,000 ms = 900,000 ms.
     */
    static final long CHECK_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15;

    private static ExtendedApi instance = null;
    private static final Object lock = new Object();

    private final PersistentData fbPrefs;
    private Handler handler;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkFbNotifications();
            // Each round schedules the next, so checks repeat every 15 minutes on the main thread
            // for the life of the process, even while signed out.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    protected ExtendedApi(ApplicationContext appContext) {
        super(appContext);
        fbPrefs = new PersistentData("prf12", appContext);
    }

    /**
     * appContext is used only by the first call; later calls return the same instance and ignore
     * it.
     */
    public static ExtendedApi getInstance(ApplicationContext appContext) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ExtendedApi(appContext);
            }
        }
        return instance;
    }

    /**
     * Starts the periodic check (once per process); each round asks the Graph API for the unseen
     * notifications while signed in to Facebook.
     */
    public void startCheckFbNotifications() {
        // A non-null handler means the check is already running, so later calls do nothing.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            // post, not postDelayed, so the first round runs at once.
            handler.post(check);
        }
    }

    void checkFbNotifications() {
        // Signed out: no request is made, and the badge keeps its last value.
        if (!FBUtils.getInstance().isLoggedIn()) {
            return;
        }
        try {
            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/notifications",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null && response.getJSONObject() != null) {
                                onUnseenCount(readUnseenCount(response.getJSONObject()));
                            } else {
                                // On failure the badge stays as it was; the next round tries
                                // again.
                                log("notifications check failed: " + response.getError());
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,title,unread");
            // Only unread notifications, with a summary that can carry unseen_count.
            parameters.putString("include_read", "false");
            parameters.putString("summary", "true");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception e) {
            // An error building or sending the request is logged; the next round retries.
            ExceptionHandler.logException(e);
        }
    }

    /**
     * summary.unseen_count, else the number of unread entries in data.
     */
    static int readUnseenCount(JSONObject json) {
        JSONObject summary = json.optJSONObject("summary");
        if (summary != null && summary.has("unseen_count")) {
            return summary.optInt("unseen_count");
        }
        int count = 0;
        if (json.optJSONArray("data") != null) {
            for (int i = 0; i < json.optJSONArray("data").length(); i++) {
                JSONObject item = json.optJSONArray("data").optJSONObject(i);
                // Entries without "unread" count as unread. For example,
                // [{unread:true},{unread:false},{}] gives 2.
                if (item != null && item.optBoolean("unread", true)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A rise in the count raises the tab badge and, unless an alert is already pending, the
     * bubble.
     */
    void onUnseenCount(int count) {
        // The old count must be read before the new one is stored, or the comparison below would
        // always fail.
        int previous = getFBTabBadge();
        fbPrefs.put("com.floaters.b4f.fbprf1", count).apply();
        // For example, 2 to 3 raises an alert, while 3 to 3 or 3 to 1 only stores the count. Once
        // set, the flag holds back further alerts until it is cleared.
        if (count > previous && !getHasFbAlert()) {
            setHasFbAlert(true);
            Api api = Api.getInstance(context);
            if (api.getShouldUseZentania()) {
                Common.showZentaniaBubble(context.getString(R.string.fb_new_notifications, count), api, context, true);
            }
        }
    }

    public int getFBTabBadge() {
        return fbPrefs.getInt("com.floaters.b4f.fbprf1", 0);
    }

    public void clearFBTabBadge() {
        // Skips the write when the badge is already 0.
        if (getFBTabBadge() != 0) {
            fbPrefs.put("com.floaters.b4f.fbprf1", 0).apply();
        }
    }

    public boolean getHasFbAlert() {
        return fbPrefs.getBoolean("com.floaters.b4f.fbprf2", false);
    }

    public void setHasFbAlert(boolean hasFbAlert) {
        fbPrefs.put("com.floaters.b4f.fbprf2", hasFbAlert).apply();
    }

    private static void log(String message) {
        Utils.d(message, ExtendedApi.class.getSimpleName());
    }
}
