// Stand-in for the Twitter SDK's User model, mapped to the API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("profile_image_url")
    public String profileImageUrl;
    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;
    @SerializedName("screen_name")
    public String screenName;
    @SerializedName("description")
    public String description;
}
