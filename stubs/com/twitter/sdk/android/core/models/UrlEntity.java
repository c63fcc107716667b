// Stand-in for the Twitter SDK's UrlEntity model, mapped to the API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity {
    @SerializedName("url")
    public String url;
    @SerializedName("expanded_url")
    public String expandedUrl;
    @SerializedName("display_url")
    public String displayUrl;
}
