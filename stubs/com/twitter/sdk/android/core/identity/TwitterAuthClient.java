// Stand-in for the Twitter SDK's TwitterAuthClient. There is no Twitter sign-in here: authorize makes a
// session for the user id in the system property "twitter.user.id" (default 1) the active one and hands it,
// on the main thread, to the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = new TwitterSession(Long.parseLong(System.getProperty("twitter.user.id", "1")));
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<TwitterSession>(session, null));
            }
        });
    }

    /**
     * Empty, unlike the SDK, which completes sign-in here; authorize starts no activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
