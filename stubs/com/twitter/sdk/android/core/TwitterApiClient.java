// Stand-in for the Twitter SDK's TwitterApiClient: getService builds the Retrofit 1 service on the base URL
// set by the system property "twitter.api.url" (default https://api.twitter.com). Requests are not signed.
package com.twitter.sdk.android.core;

import retrofit.RestAdapter;

public class TwitterApiClient {
    public static final String BASE_URL_PROPERTY = "twitter.api.url";

    private final RestAdapter restAdapter;

    public TwitterApiClient(Session session) {
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(BASE_URL_PROPERTY, "https://api.twitter.com"))
                .build();
    }

    protected <T> T getService(Class<T> service) {
        return restAdapter.create(service);
    }
}
