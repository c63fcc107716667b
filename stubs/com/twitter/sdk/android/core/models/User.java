// Stand-in for the Twitter SDK's User model, with the short field names the callers read, mapped to the
// API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    public long b;
    @SerializedName("name")
    public String c;
    @SerializedName("profile_image_url")
    public String d;
    @SerializedName("profile_image_url_https")
    public String e;
    @SerializedName("screen_name")
    public String f;
    @SerializedName("description")
    public String g;
}
