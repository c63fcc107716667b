package com.zentania.sdk;

/**
 * The SDK's token-keyed delayed-post handler, for apps.
 */
public class WZentaniaHandler extends DelayedHandler {

    /**
     * Adds no behaviour to DelayedHandler; it only gives apps this public type.
     */
    public WZentaniaHandler() {
        super();
    }
}
