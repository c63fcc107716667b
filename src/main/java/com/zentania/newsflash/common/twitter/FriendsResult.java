package com.zentania.newsflash.common.twitter;

import com.google.gson.annotations.SerializedName;

/**
 * The friends/ids response: the ids of the users the signed-in user follows.
 */
public class FriendsResult {

    /**
     * Longs, because user ids exceed the int range.
     */
    @SerializedName("ids")
    public long[] ids;
}
