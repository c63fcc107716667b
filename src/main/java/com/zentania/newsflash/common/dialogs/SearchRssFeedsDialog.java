package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.asynctasks.RssSearchTask;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.util.List;
import java.util.Map;

/**
 * Searches websites and RSS feeds (through Feedly) and adds them as channels (type 0).
 */
public class SearchRssFeedsDialog extends BaseSearchDialog {

    /**
     * Kept so cancelCurrentSearchRequest can stop the running search.
     */
    private RssSearchTask searchTask;

    public SearchRssFeedsDialog(Activity hostActivity, Map<String, ProviderData> selectedProviders, Map<String, ProviderData> customProviders) {
        super(hostActivity, selectedProviders, customProviders);
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        searchTask = new RssSearchTask(0, new RssSearchTask.IOnPostExecute() {
            @Override
            public void onPostExecute(List<SearchResult> results) {
                listener.onSearchFinished(results);
            }
        });
        // The query is read when the task starts, not when it finishes.
        searchTask.run(searchField.getText().toString());
    }

    @Override
    protected void loadArticles(ProviderData providerData, final FeedPreviewDialog.OnCompleteListener listener) {
        FeedlyRssTask task = new FeedlyRssTask(providerData, null, getContext(), true, new FeedlyRssTask.IOnPostExecute() {
            @Override
            public void onPostExecute(List<FeedlyArticle> items) {
                listener.onComplete(items);
            }
        });
        task.setForceFetchAll(true);
        // The preview is read from the channel's rssUrl.
        task.run(providerData.rssUrl);
    }

    @Override
    protected void cancelCurrentSearchRequest() {
        // Cleared afterwards, so a second cancel does nothing.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_custom_channels;
    }
}
