/*
 * Intermediate activity that launches a target activity for a mini app and routes the result back
 * to MiniAppManager. onCreate reads the app id and proxy mode from the launching intent and starts
 * the target only in mode 1. The target Intent is rebuilt from a URI string, given the stored
 * extras, and started for result with the supplied request code. When the result arrives it is
 * dispatched with the saved app id, and the proxy then finishes.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;

public class ZentaniaProxyActivity extends Activity {
    private Intent        intent;
    private MiniAppManager        manager;
    private long          appId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("<152>");
        
        this.intent = this.getIntent();

        // The app id defaults to 0 when the extra is absent, and onActivityResult reports the
        // result under that id.
        this.appId = this.intent.getLongExtra(SdkConstants.ProxyKeys.appIdKey, 0);
        this.manager = MiniAppManager.getInstance(this);
        
        int proxyMode = this.intent.getIntExtra(SdkConstants.ProxyKeys.proxyModeKey, 0);

        // For any mode other than 1, no activity is launched and onCreate does not finish this
        // activity.
        switch (proxyMode) {
        case 1:
            startTargetActivity();
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void startTargetActivity() {
        Intent targetIntent = null;

        String uri = this.intent.getStringExtra(SdkConstants.ProxyKeys.intentUriKey);
        if (uri != null) {
            try {
                // URI_INTENT_SCHEME parses the "intent:" form produced by Intent.toUri with the
                // same flag, restoring the action, component and extras.
                targetIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        // Prepare for app launch
        targetIntent.putExtras(this.intent.getBundleExtra(SdkConstants.ProxyKeys.extrasKey));

        Bundle options = this.intent.getBundleExtra(SdkConstants.ProxyKeys.optionsKey);
        int requestCode = this.intent.getIntExtra(SdkConstants.ProxyKeys.requestCodeKey, 0);
        // The overload that takes an options Bundle exists only from API 16, so older versions
        // launch without options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.startActivityForResult(targetIntent, requestCode, options);
        } else {
            this.startActivityForResult(targetIntent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("<283>");
        this.manager.dispatchActivityResult(this.appId, requestCode, resultCode, data);
        // Finishing right after dispatch ensures each launch delivers exactly one result and then
        // closes the proxy.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        log("<151>");
    }

    static boolean isProxyEnabled(Context context) {
        return Utils2.hasTaskAffinity(context, ZentaniaProxyActivity.class.getName(), ".zentaniaProxy");
    }

    static boolean isProxyRegistered(Context context) {
        return Utils2.isActivityDeclared(context, ZentaniaProxyActivity.class);
    }

    void log(String msg) {
        Log.d("ZentaniaProxyActivity", msg);
    }
}
