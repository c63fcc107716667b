package com.zentania.sdk;

/**
 * A task run with the values of one event: a context report (args) or an app id / window manager
 * (windowManager).
 */
abstract class WindowTask implements Runnable {

    Object[] args;
    Object windowManager;

    void handleContext(long appId, String url, String packageName) {
        args = new Object[] {appId, packageName, url};
        run();
    }

    void handleId(long appId) {
        windowManager = Long.valueOf(appId);
        run();
    }
}
