/*
 * Shows a list dialog of provider options built from two parallel resource arrays, one of titles
 * and one of icons, and forwards a tap to the matching Callback method. The same items list backs
 * both the adapter rows and the click lookup, so a row position maps to the item it displays.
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
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Utils;

import java.util.ArrayList;

public class AdditionalProvidersContextMenuDialog extends BaseAlertDialog {

    /**
     * Field initialisers run after the BaseAlertDialog constructor, so getContext already returns
     * the context set there.
     */
    private ApplicationContext appContext = getContext();
    private Callback callback;

    public AdditionalProvidersContextMenuDialog(Activity parentActivity, Callback callback) {
        super(parentActivity);
        this.callback = callback;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
    	final int[] icons = Utils.getResIdArray(appContext, R.array.providers_option_icons);
    	final int[] titles = Utils.getResIdArray(appContext, R.array.providers_options);
        final ArrayList<Item> items = new ArrayList<Item>();
        // The icon array must be at least as long as the title array, since icons[i] is read for
        // each title.
        for(int i=0; i<titles.length;i++){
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
                // The icon is set on every call because a recycled row may still show another
                // item's icon. Padding and text size are set only on new views, as recycled views
                // keep them.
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
                // A title with no case here does nothing on tap.
                switch (items.get(index).titleResId) {
					case R.string.fb_pages:
						callback.onFbPages();
						break;
					case R.string.websites:
						callback.onFeedlyProviders();
						break;
					case R.string.twitter_users:
						callback.onTwitterUsers();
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
         * ArrayAdapter shows each item's toString, so the label resolved in the constructor
         * becomes the row text.
         */
        public String toString() {
            return label;
        }
    }

	public interface Callback {
		public void onFeedlyProviders();
		public void onFbPages();
		public void onTwitterUsers();
	}
}
