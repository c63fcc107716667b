// Stand-in for the Twitter SDK's MediaEntity model (with its sizes), with the short field names the callers
// read, mapped to the API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity extends UrlEntity {
    @SerializedName("media_url_https")
    public String b;
    @SerializedName("sizes")
    public Sizes d;
    @SerializedName("type")
    public String e;

    public static class Sizes {
        @SerializedName("medium")
        public Size a;
    }

    public static class Size {
        @SerializedName("w")
        public int a;
        @SerializedName("h")
        public int b;
    }
}
