package com.zentania.newsflash.common.twitter;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.TweetEntities;
import com.twitter.sdk.android.core.models.User;

/**
 * A v1.1 tweet as user_timeline returns it, with the extended entities and the quoted and
 * retweeted tweets.
 */
public class ExtendedTweet {

    /**
     * For example "Wed Aug 27 13:08:45 +0000 2008".
     */
    @SerializedName("created_at")
    public String createdAt;

    /**
     * id_str holds the 64-bit id as text, so no JSON number rounding can alter it.
     */
    @SerializedName("id_str")
    public String idStr;

    @SerializedName("text")
    public String text;

    @SerializedName("user")
    public User user;

    @SerializedName("entities")
    public TweetEntities entities;

    /**
     * Null when the tweet has no native media.
     */
    @SerializedName("extended_entities")
    public TweetEntities extendedEntities;

    /**
     * Null unless this tweet quotes another.
     */
    @SerializedName("quoted_status")
    public ExtendedTweet quotedStatus;

    /**
     * Null unless this tweet is a retweet.
     */
    @SerializedName("retweeted_status")
    public ExtendedTweet retweetedStatus;
}
