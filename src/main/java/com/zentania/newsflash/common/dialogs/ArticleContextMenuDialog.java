/*
 * Shows a list dialog of actions for one article, built from parallel title and icon resource
 * arrays. It passes the article given to the constructor to the Callback method matching the
 * tapped row. Api supplies the browser setting that decides whether the external-browser option is
 * listed. Because rows come from the filtered items list, the click handler looks up that same
 * list rather than the raw arrays.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;

import java.util.ArrayList;

public class ArticleContextMenuDialog extends BaseAlertDialog {

    /**
     * Set after the BaseAlertDialog constructor has run, so it holds the context that constructor
     * stored and can be used to get the Api below.
     */
    private ApplicationContext appContext = getContext();
	private Callback callback;
	private Article article;
	private Api api;

    public ArticleContextMenuDialog(Activity parentActivity, Article article, Callback callback) {
        super(parentActivity);
        this.article = article;
		this.callback = callback;
        // Fetched here because buildDialog runs later, from showDlg, and reads the browser
        // setting.
        api = Api.getInstance(appContext);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
    	final int[] icons = Utils.getResIdArray(appContext, R.array.article_option_icons);
    	final int[] titles = Utils.getResIdArray(appContext, R.array.article_options);
        final ArrayList<Item> items = new ArrayList<Item>();
        // Skipping an entry keeps icons[i] paired with titles[i]. For example, with the
        // external-browser title at index 2 and the internal browser off, that row is dropped and
        // items holds the others in their original order.
        for(int i=0; i<titles.length;i++){
        	// hide "open in external browser" if not using the internal browser
        	if(titles[i] != R.string.view_in_external_browser || api.getShouldUseInternalBrowser())
        		items.add(new Item(appContext, titles[i], icons[i]));
        }

        Item [] contextMenuItems = new Item[items.size()];
        items.toArray(contextMenuItems);

        final ListAdapter adapter = new ArrayAdapter<Item>(
                getContextThemeWrapper(),
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                contextMenuItems) {

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // Set on every call since a recycled row may hold another item's icon. Padding and
                // size only need setting once per new view.
                tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconResId, 0, 0, 0);
                if(convertView == null) { // save ram and allow re-use recycled elements
	                tv.setCompoundDrawablePadding((int)Utils.convertDpToPx(10, appContext));
	                tv.setTextSize(16);
                }
                return v;
            }
        };

        return super.buildDialog().setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // A title with no case here is ignored on tap.
                switch (items.get(index).titleResId) {
					case R.string.share_article:
						callback.onShareArticle(article);
						break;
					case R.string.copy_text:
						callback.onCopyArticle(article);
						break;
					case R.string.view_in_external_browser:
						callback.onOpenArticle(article);
						break;
					case R.string.share_image:
						callback.onShareImage(article);
						break;
					case R.string.share_text:
						callback.onShareText(article);
						break;
					case R.string.share_image_text:
						callback.onShareImageText(article);
						break;
				}
            }
        });
    }
    
    public static class Item {

        private final String label;
        private final int titleResId;
        private final int iconResId;

        public Item(Context context, int titleResId, int iconResId) {
            this.label = context.getString(titleResId);
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }

        /**
         * Used by ArrayAdapter as the row text.
         */
        public String toString() {
            return label;
        }
    }

	public interface Callback {
		public void onCopyArticle(Article article);
		public void onOpenArticle(Article article);
		public void onShareArticle(Article article);
		public void onShareImage(Article article);
		public void onShareText(Article article);
		public void onShareImageText(Article article);
	}

}
