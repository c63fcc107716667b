package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The base-class implementations of the calls a ZentaniaHost activity routes through MiniAppHost.
 */
interface ActivityBaseCalls {

    boolean superOnCreateOptionsMenu(Menu menu);

    void superOnBackPressed();

    /**
     * options may be null, as in Activity's own method.
     */
    void superStartActivityForResult(Intent intent, int requestCode, Bundle options);

    void superStartActivityForResult(Intent intent, int requestCode);

    /**
     * Returns whether the task was moved.
     */
    boolean superMoveTaskToBack(boolean nonRoot);
}
