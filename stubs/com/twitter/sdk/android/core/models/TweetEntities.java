// Stand-in for the Twitter SDK's TweetEntities model: a tweet's links and media, mapped to the API's JSON keys.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TweetEntities {
    @SerializedName("urls")
    public List<UrlEntity> urls;
    @SerializedName("media")
    public List<MediaEntity> media;
}
