package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * A mini app that stays until removed and survives a reboot.
 */
public class ZentaniaPersistentMiniApp extends ZentaniaMiniApp {

    public ZentaniaPersistentMiniApp(Context context, Intent intent) {
        super(context, intent, 3);
    }

    /**
     * Built from an existing mini app; only code in this package can call it.
     */
    ZentaniaPersistentMiniApp(ZentaniaMiniApp app) {
        super(app);
    }

    /**
     * Whether the user may remove the bubble by dragging it away.
     */
    public void allowUserToDismiss(boolean allow) {
        // The UI service reads this flag on every update; a drag only dismisses the bubble while
        // it is true.
        dismissible = allow;
    }
}
