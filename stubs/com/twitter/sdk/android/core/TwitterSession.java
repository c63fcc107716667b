// Stand-in for the Twitter SDK's TwitterSession: a signed-in Twitter user.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {
    private final long userId;

    public TwitterSession(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
