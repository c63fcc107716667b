/*
 * Extends the SDK's API client so that the custom endpoint interface is built on the same session
 * as the built-in services.
 */
package com.zentania.newsflash.common.twitter;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

public class CustomTwitterApiClient extends TwitterApiClient {

    public CustomTwitterApiClient(Session session) {
        super(session);
    }

    CustomTweeterService getCustomService() {
        return getService(CustomTweeterService.class);
    }

}
