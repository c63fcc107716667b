package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a feed's latest articles before it is added. getResult() is 1 when the user confirmed
 * the feed and 0 otherwise; it is set in the button handler, before the dialog is dismissed.
 */
public class FeedPreviewDialog extends BaseAlertDialog {

    public interface ArticleFetcher {
        void fetchArticles(ProviderData providerData, OnCompleteListener listener);
    }

    public interface OnCompleteListener {
        void onComplete(List<? extends Article> articles);
    }

    private final ProviderData provider;
    private final ArticleFetcher fetcher;
    /**
     * Starts at 0, so Cancel, Back or a touch outside all read as not confirmed.
     */
    private int result = 0;

    public FeedPreviewDialog(Activity parentActivity, ProviderData provider, ArticleFetcher fetcher) {
        super(parentActivity, R.layout.feed_preview_dlg);
        this.provider = provider;
        this.fetcher = fetcher;
    }

    public int getResult() {
        return result;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog();
        // With no provider name the title is left as the base builder set it.
        if (provider.getProviderName() != null) {
            builder.setTitle(provider.getProviderName());
        }
        return builder
                .setPositiveButton(getActivity().getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = 1;
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = 0;
                    }
                });
    }

    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();
        // Fetching starts only when the dialog is shown, and the answer may come at any later
        // time.
        fetcher.fetchArticles(provider, new OnCompleteListener() {
            @Override
            public void onComplete(List<? extends Article> articles) {
                showArticles(articles);
            }
        });
    }

    private void showArticles(List<? extends Article> articles) {
        // results that arrive after the dialog is gone are dropped
        if (getActivity() == null) {
            return;
        }
        // The spinner is hidden even when the fetch gives null or an empty list.
        findViewById(R.id.loading).setVisibility(View.GONE);
        List<String> titles = new ArrayList<String>();
        if (articles != null) {
            for (Article article : articles) {
                // An article without a title shows its content; a null content shows as the text
                // "null" rather than throwing.
                titles.add(!TextUtils.isEmpty(article.title) ? article.title : String.valueOf(article.content));
            }
        }
        // Null, empty or title-less input all end with the empty-list notice shown.
        findViewById(R.id.noResults).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<String>(getContextThemeWrapper(),
                android.R.layout.simple_list_item_1, titles));
    }
}
