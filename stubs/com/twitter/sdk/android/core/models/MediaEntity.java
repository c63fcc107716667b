// Stand-in for the Twitter SDK's MediaEntity model (with its sizes), mapped to the API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity extends UrlEntity {
    @SerializedName("media_url_https")
    public String mediaUrlHttps;
    @SerializedName("sizes")
    public Sizes sizes;
    @SerializedName("type")
    public String type;

    public static class Sizes {
        @SerializedName("medium")
        public Size medium;
    }

    public static class Size {
        @SerializedName("w")
        public int w;
        @SerializedName("h")
        public int h;
    }
}
