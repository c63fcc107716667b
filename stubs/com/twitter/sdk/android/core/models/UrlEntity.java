// Stand-in for the Twitter SDK's UrlEntity model, with the short field names the callers read, mapped to the
// API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity {
    @SerializedName("url")
    public String f;
    @SerializedName("expanded_url")
    public String g;
    @SerializedName("display_url")
    public String h;
}
