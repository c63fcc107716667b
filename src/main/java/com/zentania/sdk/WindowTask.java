package com.zentania.sdk;

/**
 * A task run with the values of one event: a context report (args) or an app id / window manager
 * (value).
 */
abstract class WindowTask implements Runnable {

    Object[] args;
    Object value;

    void handleContext(long appId, String url, String packageName) {
        // The args order is app id, package name, url, unlike the parameter order.
        args = new Object[] {appId, packageName, url};
        run();
    }

    void handleId(long appId) {
        // Args from an earlier context event stay set.
        value = Long.valueOf(appId);
        run();
    }
}
