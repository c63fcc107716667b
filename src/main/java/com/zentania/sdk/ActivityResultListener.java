package com.zentania.sdk;

import android.content.Intent;

/**
 * Receives the result of an activity started for result through ZentaniaProxyActivity.
 */
interface ActivityResultListener {

    /**
     * requestCode is the one passed when starting; data may be null.
     */
    void onResult(int requestCode, int resultCode, Intent data);
}
