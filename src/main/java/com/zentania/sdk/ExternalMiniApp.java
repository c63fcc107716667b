package com.zentania.sdk;

/**
 * A mini app whose content intent targets another component.
 */
public class ExternalMiniApp extends ZentaniaMiniApp {

    /**
     * Built as a copy of an existing mini app. Only this package can create one.
     */
    ExternalMiniApp(ZentaniaMiniApp app) {
        super(app);
    }
}
