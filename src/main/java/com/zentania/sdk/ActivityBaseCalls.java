package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The base-class implementations of the calls a ZentaniaHost activity routes through MiniAppHost.
 */
interface ActivityBaseCalls {

    boolean onCreateOptionsMenu2(Menu menu);

    void onBackPressed2();

    void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle options);

    void startActivityForResult2(Intent intent, int requestCode);

    boolean moveTaskToBack2(boolean nonRoot);
}
