/*
 * Declares the Twitter REST API 1.1 endpoints that the app calls beyond the SDK's built-in
 * services: user lookup by ids or screen name, the list of followed account ids, user search and a
 * user's timeline. Each method is asynchronous and hands its parsed result to the callback instead
 * of returning it. Retrofit leaves out any query parameter whose argument is null, so callers pass
 * null for filters they do not want.
 */
package com.zentania.newsflash.common.twitter;

import com.twitter.sdk.android.core.models.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface CustomTweeterService {

    /**
     * user_id takes a comma-separated list of numeric ids. Callers set either it or screen_name
     * and pass null for the other.
     */
    @GET("/1.1/users/lookup.json")
    void getUsers(@Query(value = "include_entities", encodeValue = true) boolean includeEntities,
                  @Query(value = "user_id", encodeValue = true) String userId,
                  @Query(value = "screen_name", encodeValue = true) String screenName,
                  Callback<List<User>> callback);

    @GET("/1.1/friends/ids.json")
    void getFriendIds(@Query(value = "count", encodeValue = true) Integer count,
                      Callback<FriendsResult> callback);

    @GET("/1.1/users/search.json")
    void searchUsers(@Query(value = "include_entities", encodeValue = true) boolean includeEntities,
                     @Query(value = "q", encodeValue = true) String query,
                     Callback<List<User>> callback);


    @GET("/1.1/statuses/user_timeline.json")
    void userTimeline(
            @Query(value = "user_id", encodeValue = true) Long userId,
            @Query(value = "screen_name", encodeValue = true) String screenName,
            @Query(value = "count", encodeValue = true) Integer count,
            @Query(value = "since_id", encodeValue = true) Long since,
            @Query(value = "max_id", encodeValue = true) Long max,
            @Query(value = "trim_user", encodeValue = true) Boolean trimUser,
            @Query(value = "exclude_replies", encodeValue = true) Boolean excludeReplies,
            @Query(value = "contributor_details", encodeValue = true) Boolean contributorDetails,
            @Query(value = "include_rts", encodeValue = true) Boolean includeRetweets,
            com.twitter.sdk.android.core.Callback<List<ExtendedTweet>> cb);

}
