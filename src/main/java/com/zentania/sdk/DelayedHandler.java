package com.zentania.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A Handler whose posts can be grouped by a token: posting under a token first drops whatever is
 * still pending under the same token.
 */
public class DelayedHandler extends Handler {

    private static DelayedHandler instance;

    private final Object defaultToken = new Object();

    public DelayedHandler() {
        // Instances made with the public constructor post to the main thread.
        super(Looper.getMainLooper());
    }

    DelayedHandler(Looper looper) {
        super(looper);
    }

    static synchronized DelayedHandler getInstance() {
        if (instance == null) {
            instance = new DelayedHandler();
        }
        return instance;
    }

    public void clearAndPost(Runnable runnable, long delayMs, Object token) {
        removeCallbacksAndMessages(token);
        // The token tags the message so removeCallbacksAndMessages(token) can find it later.
        // uptimeMillis is the Handler clock, so time in deep sleep does not count.
        postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMs);
    }

    public void clearAndPost(Runnable runnable, long delayMs) {
        clearAndPost(runnable, delayMs, defaultToken);
    }

    void postOnce(Runnable runnable, Object token) {
        // A zero delay still goes through the queue; the runnable never runs inline.
        clearAndPost(runnable, 0, token);
    }

    void postOnce(Runnable runnable, long delayMs, Object token) {
        clearAndPost(runnable, delayMs, token);
    }

    public void removeAllPostsFromQueue(Object token) {
        removeCallbacksAndMessages(token);
    }

    public void removeAllPostsFromQueue() {
        // A null token removes every pending post, whatever token it was posted under.
        removeCallbacksAndMessages(null);
    }

    /**
     * Drops everything pending. The handler stays usable.
     */
    void finish() {
        removeCallbacksAndMessages(null);
    }
}
