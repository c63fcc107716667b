package com.zentania.sdk;

/**
 * A mini app that pops out of its bubble.
 */
public class ZentaniaPopOutMiniApp extends ZentaniaMiniApp {

    /**
     * Built from an existing mini app; only code in this package can call it.
     */
    ZentaniaPopOutMiniApp(ZentaniaMiniApp app) {
        super(app);
    }
}
