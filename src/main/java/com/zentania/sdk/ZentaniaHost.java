package com.zentania.sdk;

import android.app.Dialog;

/**
 * Implemented by every activity that can be shown as a Zentania mini app.
 */
public interface ZentaniaHost {

    /**
     * The id of the mini app this activity was launched for (0 when not launched by Zentania).
     */
    long getZentaniaAppId();

    /**
     * True when the activity was launched by Zentania as a mini app.
     */
    boolean isStartedByZentania();

    /**
     * Moves a shown dialog into the mini app's overlay window.
     */
    void makeDialogZentaniaCompatible(Dialog dialog);
}
