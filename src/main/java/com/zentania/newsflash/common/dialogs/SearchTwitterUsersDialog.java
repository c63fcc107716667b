package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.datasets.TwitterProviderData;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.twitter.OnLoginListener;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.List;
import java.util.Map;

/**
 * Searches Twitter users and adds them as channels (type 3). Asks the user to connect to
 * Twitter first when needed.
 */
public class SearchTwitterUsersDialog extends BaseSearchDialog {

    /**
     * Size of the preview list, in tweets.
     */
    private static final int PREVIEW_TWEETS = 10;

    // bumped on cancel, so answers of a cancelled search are dropped (no initializer: it may be
    // used by fetchInitialResults, which runs in the super constructor)
    private int searchGeneration;

    public SearchTwitterUsersDialog(Activity hostActivity, Map<String, ProviderData> selectedProviders, Map<String, ProviderData> customProviders) {
        super(hostActivity, selectedProviders, customProviders);
    }

    @Override
    protected void fetchInitialResults(OnSearchFinishedListener listener) {
        if (TwitterUtils.getInstance().isLoggedIn()) {
            // Followed users are loaded only when already logged in, so no login dialog opens when
            // this dialog opens.
            TwitterUtils.getInstance().getFollowedUsers(wrap(listener));
        }
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        final String query = searchField.getText().toString();
        // Wrapped before any login dialog, so a cancel while login is open also drops the later
        // answer.
        final OnActionListener<List<TwitterSearchResult>> callback = wrap(listener);
        if (TwitterUtils.getInstance().isLoggedIn()) {
            TwitterUtils.getInstance().searchUsers(query, callback);
        } else {
            TwitterUtils.getInstance().showLoginDialog(getActivity(), "", new OnLoginListener() {
                @Override
                public void onSuccess() {
                    TwitterUtils.getInstance().searchUsers(query, callback);
                }

                @Override
                public void onFailure() {
                    // A failed login ends the search with null results.
                    listener.onSearchFinished(null);
                }
            });
        }
    }

    private OnActionListener<List<TwitterSearchResult>> wrap(final OnSearchFinishedListener listener) {
        // The generation is taken when the callback is made. For example, a callback made at 0 is
        // dropped after one cancel raises the count to 1.
        final int generation = searchGeneration;
        return new OnActionListener<List<TwitterSearchResult>>() {
            @Override
            public void onComplete(List<TwitterSearchResult> results) {
                if (generation == searchGeneration) {
                    listener.onSearchFinished(results);
                }
            }
        };
    }

    @Override
    protected void loadArticles(ProviderData providerData, final FeedPreviewDialog.OnCompleteListener listener) {
        TwitterUtils.getInstance().getTweets(providerData, null, new OnActionListener<List<TwitterArticle>>() {
            @Override
            public void onComplete(List<TwitterArticle> articles) {
                listener.onComplete(articles);
            }
        }, PREVIEW_TWEETS);
    }

    @Override
    protected void cancelCurrentSearchRequest() {
        // Nothing is stopped; running requests go on and their answers are ignored.
        searchGeneration++;
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_twitter_channels;
    }

    /**
     * The stored id of a Twitter channel ("tw_" + user id).
     */
    @Override
    protected String getProviderId(SearchResult searchResult) {
        // Built from the numeric user id held in url.
        return TwitterUtils.getInstance().getProviderId(searchResult.url);
    }

    @Override
    ProviderData generateProvider() {
        TwitterProviderData providerData = new TwitterProviderData();
        // Type 3 marks a Twitter channel, the same value SocialConnectDialog uses for Twitter.
        providerData.type = 3;
        return providerData;
    }

    @Override
    ProviderData getProviderData(SearchResult searchResult) {
        ProviderData providerData = super.getProviderData(searchResult);
        // The screen name is copied only when both objects have the Twitter types; otherwise the
        // base record is returned unchanged.
        if (providerData instanceof TwitterProviderData && searchResult instanceof TwitterSearchResult) {
            ((TwitterProviderData) providerData).screenName = ((TwitterSearchResult) searchResult).screenName;
        }
        return providerData;
    }
}
