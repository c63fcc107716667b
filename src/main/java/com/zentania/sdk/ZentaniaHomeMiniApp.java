package com.zentania.sdk;

/**
 * A mini app shown from the home screen.
 */
public class ZentaniaHomeMiniApp extends ZentaniaMiniApp {

    /**
     * Built from an existing mini app; only code in this package can call it.
     */
    ZentaniaHomeMiniApp(ZentaniaMiniApp app) {
        super(app);
    }
}
