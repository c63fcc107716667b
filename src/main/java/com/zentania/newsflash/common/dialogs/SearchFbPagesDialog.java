package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.facebook.GraphRequestAsyncTask;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.fb.OnLoginListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches Facebook pages and adds them as channels (type 2, sub type 1 = page). Asks the user
 * to connect to Facebook first when needed.
 */
public class SearchFbPagesDialog extends BaseSearchDialog {

    /**
     * Matches SearchResult.subType 1 (page) and is used both for the stored id and for the
     * channel's sub type.
     */
    private static final int PAGE_TYPE = 1;
    private static final int SEARCH_LIMIT = 50;
    private static final int PREVIEW_POSTS = 10;

    // no initializer: it may be set by fetchInitialResults, which runs in the super constructor
    private GraphRequestAsyncTask currentRequest;

    public SearchFbPagesDialog(Activity hostActivity, Map<String, ProviderData> selectedProviders, Map<String, ProviderData> customProviders) {
        super(hostActivity, selectedProviders, customProviders);
    }

    /**
     * The liked pages, only when already connected with user_likes, so no login dialog opens
     * under this one.
     */
    @Override
    protected void fetchInitialResults(final OnSearchFinishedListener listener) {
        // Both permissions are needed; with only public_profile no initial list is loaded.
        if (FBUtils.getInstance().isLoggedIn(Arrays.asList("public_profile", "user_likes"))) {
            // Kept so cancelCurrentSearchRequest can stop it.
            currentRequest = FBUtils.getInstance().getLikedPages(new OnActionListener<List<SearchResult>>() {
                @Override
                public void onComplete(List<SearchResult> results) {
                    listener.onSearchFinished(results);
                }
            });
        }
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        // Read now, so the search uses the text typed when it started, even after a login dialog.
        final String query = searchField.getText().toString();
        if (FBUtils.getInstance().isLoggedIn()) {
            searchPages(query, listener);
        } else {
            FBUtils.getInstance().showLoginDialog(getActivity(), "", new OnLoginListener() {
                @Override
                public void onLogin(Set<String> deniedPermissions) {
                    // Denied permissions are ignored; the search runs anyway.
                    searchPages(query, listener);
                }

                @Override
                public void onError() {
                    // A failed or cancelled login still ends the search, with null results.
                    listener.onSearchFinished(null);
                }

                @Override
                public void onCancel() {
                    listener.onSearchFinished(null);
                }
            });
        }
    }

    private void searchPages(String query, final OnSearchFinishedListener listener) {
        currentRequest = FBUtils.getInstance().searchPages(getContext(), query, new OnActionListener<List<SearchResult>>() {
            @Override
            public void onComplete(List<SearchResult> results) {
                listener.onSearchFinished(results);
            }
        }, SEARCH_LIMIT);
    }

    @Override
    protected void loadArticles(ProviderData providerData, final FeedPreviewDialog.OnCompleteListener listener) {
        FBUtils.getInstance().getPosts(getContext(), providerData.rssUrl, providerData.getProviderName(), 0,
                new OnActionListener<List<FbArticle>>() {
                    @Override
                    public void onComplete(List<FbArticle> articles) {
                        listener.onComplete(articles);
                    }
                }, PREVIEW_POSTS, providerData.subType);
    }

    @Override
    protected void cancelCurrentSearchRequest() {
        if (currentRequest != null) {
            // Cleared afterwards, so a second cancel does nothing.
            currentRequest.cancel(true);
            currentRequest = null;
        }
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_fb_channels;
    }

    /**
     * The stored id of a page channel ("fbp_" + hash of the page id).
     */
    @Override
    protected String getProviderId(SearchResult searchResult) {
        // The id is derived from the page id with PAGE_TYPE, which generateProvider also stores,
        // so the record and its id agree.
        return FBUtils.getInstance().getProviderId(searchResult.url, PAGE_TYPE);
    }

    @Override
    ProviderData generateProvider() {
        ProviderData providerData = new ProviderData();
        // Type 2 marks a Facebook channel.
        providerData.type = 2;
        providerData.subType = PAGE_TYPE;
        return providerData;
    }
}
