/*
 * Entry point for referral links: it reads referrer data from the incoming link and finishes at
 * once, without setting any layout. Two link forms are accepted. One is an http link on a fixed
 * host whose query holds the data. The other is a custom-scheme link whose data comes from the
 * qparams extra. When the parsed data has a non-empty referrerId, it is stored through Api, and a
 * high-priority channel notification offers to add the referred provider.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentania.newsflash.common.datasets.ReferrerData;

public class DeepLinkingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean knownLink = true;
        ReferrerData referrerData = null;

        Uri data = getIntent().getData();
        String scheme = data.getScheme(); // "http"
        String host = data.getHost();
        if (TextUtils.equals(scheme + "://" + host, "http://links.example")) { //v1
            referrerData = ReferrerData.fromReferrerQuery(data.getQuery());
        } else if (TextUtils.equals(scheme, "tooleapnewsflash")) { //v2
            referrerData = ReferrerData.fromReferrerQuery(getIntent().getStringExtra("qparams"));
        } else {
            knownLink = false;
        }
        if (knownLink && referrerData != null && !TextUtils.isEmpty(referrerData.referrerId)) {
            Api.getInstance(ApplicationContext.get(DeepLinkingActivity.this)).setReferrerData(referrerData);
            Common.addChannelNotification(ApplicationContext.get(DeepLinkingActivity.this), referrerData.providerName, "com.zentania.newsflash.common.evt8");
        }
        finish();
    }
}
