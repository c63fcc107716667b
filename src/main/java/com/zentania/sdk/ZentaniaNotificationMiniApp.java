package com.zentania.sdk;

/**
 * A mini app shown for a notification.
 */
public class ZentaniaNotificationMiniApp extends ZentaniaMiniApp {

    /**
     * Built from an existing mini app; only code in this package can call it.
     */
    ZentaniaNotificationMiniApp(ZentaniaMiniApp app) {
        super(app);
    }
}
