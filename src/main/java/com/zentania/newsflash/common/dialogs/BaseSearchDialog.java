/*
 * Base for a dialog that searches for feeds, lists the results and lets the user tick each result
 * on or off; subclasses supply the search, its cancellation, article loading for previews, the
 * title and, optionally, initial results. Each search reports through an OnSearchFinishedListener
 * into showSearchResults, which refills the FeedsAdapter. Ticking a row opens a FeedPreviewDialog,
 * and confirming it adds the feed. A result whose URL matches a built-in provider goes to the
 * built-in map; any other result goes to the custom map. When the dialog is dismissed,
 * onFinishedSelecting cancels pending work and passes both maps to the ActionSelection listener.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.floaters.b4f.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSearchDialog extends BaseAlertDialog{
	/**
	 * Row model; data holds the SearchResult that the adapter casts back when binding and when a
	 * row is tapped.
	 */
	public static class ListItem {
		public String title;
		public Object data;
		
		public ListItem(String title, Object data){
			this.title = title;
			this.data = data;
		}
		
		@Override
		public String toString() {
			return title;
		}
	}
	
	/**
	 * isCancel is the negation of the confirmed flag; the dismiss listener in buildDialog passes
	 * confirmed as true, so isCancel arrives false from that path.
	 */
	public static interface ActionSelection {
		void onDismiss(boolean isCancel, Map<String, ProviderData> builtinProviders, Map<String, ProviderData> customProviders);    
	}

    /**
     * Built-in selections keyed by providerId, copied from the caller so toggling rows does not
     * change the caller's map.
     */
    private Map<String, ProviderData> selectedProviders;
    /**
     * Built-in providers indexed by RSS URL; a hit here is what marks a search result as built-in
     * rather than custom.
     */
    private Map<String, ProviderData> providersByUrl;
    private Map<String, ProviderData> customProviders;

    private ListView resultsList;
    private ProgressDialog loadingDialog;
    EditText searchField;
    /**
     * Last posted keyboard-show runnable, kept so a later hide can remove it before it runs.
     */
    private Runnable pendingImeShow;
    private ActionSelection selectionListener;

    /**
     * Shared by every row; each bind reconfigures its width, height and text colour before
     * building a drawable.
     */
    private final TextDrawable.IBuilder textDrawableBuilder;

    public interface OnSearchFinishedListener {
        void onSearchFinished(List<? extends SearchResult> results);
    }


    /**
     * Field initializers run after the super constructor returns and before the constructor body,
     * so appContext is already set when the body uses it.
     */
    private ApplicationContext appContext = getContext();


    public BaseSearchDialog(Activity hostActivity, Map<String, ProviderData> selectedProviders, final Map<String, ProviderData> customProviders) {
		super(hostActivity, R.layout.rss_search_dlg);

        Api api = Api.getInstance(appContext);

		this.resultsList = (ListView)findViewById(R.id.listView);
		this.searchField = (EditText)findViewById(R.id.searchView);

		FeedsAdapter adapter = new FeedsAdapter(new ArrayList<BaseSearchDialog.ListItem>(), getContextThemeWrapper());
		this.resultsList.setAdapter(adapter);
		this.resultsList.setVerticalFadingEdgeEnabled(false);
		
		setImeVisibility(true, this.searchField);

		
		this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // A blank or whitespace-only query starts nothing but still counts as handled;
                // with no network only a toast is shown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (Utils.isNetworkAvailable(appContext)) {
                        if (!TextUtils.isEmpty(searchField.getText().toString().trim())) {
                            // The loading dialog comes first; replacing an older one fires its
                            // dismiss listener, which cancels the current request.
                            showLoadingDialog();
                            setImeVisibility(false, searchField);
                            resultsList.requestFocus();
                            cancelCurrentSearchRequest();
                            runSearchRequest(new OnSearchFinishedListener() {
                                @Override
                                public void onSearchFinished(List<? extends SearchResult> results) {
                                    showSearchResults(results);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(appContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });
		this.searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                // Enter is acted on at key-up and sent through the same search path; every other
                // key, including Enter's key-down, returns false so the field handles it normally.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                } else {
                    handled = false;
                }
                return handled;
            }
        });

		// Show soft-keyboard for user convenience.
		InputMethodManager inputManager = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(this.searchField, 0);

		View messageView = findViewById(R.id.noResults);
		messageView.setVisibility(View.GONE);
		
		this.selectedProviders = new HashMap<String, ProviderData>();
		// Copied so adds and removes work on this dialog's own map.
		this.selectedProviders = new HashMap<String, ProviderData>(selectedProviders);
		this.providersByUrl = new HashMap<String, ProviderData>();
		
		// pd.rssUrl is read without a null check, so every name in providerNames must resolve to
		// an entry in providersByKey.
		for (String providerName : Providers.providerNames) {
            ProviderData pd = Providers.providersByKey.get(api.getProviderId(providerName));
			this.providersByUrl.put(pd.rssUrl, pd);
		}
		
		this.customProviders = new HashMap<String, ProviderData>(customProviders);

        this.textDrawableBuilder = TextDrawable.builder().beginConfig().fontSize((int) Utils.convertDpToPx(15, appContext)).endConfig().rect();

        // Called last so the adapter and the noResults view are ready if results arrive
        // synchronously; an override runs before the subclass's own field initializers.
        fetchInitialResults(new OnSearchFinishedListener() {
            @Override
            public void onSearchFinished(List<? extends SearchResult> results) {
                showSearchResults(results);
            }
        });
	}
	
	/**
	 * Does nothing by default, so the list stays empty until the first search.
	 */
	protected void fetchInitialResults(OnSearchFinishedListener listener) {

    }

    /**
     * Derives the id from the URL's hash as a decimal string, so the same URL always gives the
     * same id, and a negative hash gives a leading minus sign.
     */
    protected String getProviderId(SearchResult searchResult) {
        return String.valueOf(searchResult.url.hashCode());
    }
	
	protected abstract void runSearchRequest(OnSearchFinishedListener listener);
    protected abstract void loadArticles(ProviderData providerData, FeedPreviewDialog.OnCompleteListener listener);
    protected abstract void cancelCurrentSearchRequest();
    protected abstract int getDialogTitle();

    /**
     * Hiding the loading dialog fires its dismiss listener, so cancelCurrentSearchRequest also
     * runs once results arrive. A null or empty list shows the noResults view.
     */
    private void showSearchResults(List<? extends SearchResult> results) {
        hideLoadingDialog();
        FeedsAdapter adapter = (FeedsAdapter) resultsList.getAdapter();
        adapter.clear();
        if ((results == null) || (results.size() <= 0)) {
           findViewById(R.id.noResults).setVisibility(View.VISIBLE);
        } else {
            for (SearchResult searchResult : results) {
                adapter.add(new ListItem(searchResult.title, searchResult));
            }
            findViewById(R.id.noResults).setVisibility(View.GONE);
            // Scrolls back to the first row so a new result set is not shown at the old scroll
            // offset.
            resultsList.setSelectionFromTop(0, 0);
        }
        resultsList.setSelectionAfterHeaderView();
    }
	
    /**
     * Showing is posted so it runs once the view can take input, and it always targets
     * searchField. Hiding drops a show still queued and runs immediately through the passed
     * view's window token.
     */
    private void setImeVisibility(boolean visible, View view) {
        Runnable showSoftInputRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchField, 0);
                }
            }
        };

        if (visible) {
            // Stored before posting so that a hide can cancel this exact runnable; each show
            // replaces the field, so only the latest show can be cancelled.
            view.post(pendingImeShow = showSoftInputRunnable);
        } else {
            view.removeCallbacks(pendingImeShow);
            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            }
        }
    }
	
	private void showLoadingDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}
		this.loadingDialog = new ProgressDialog(getActivity());
		this.loadingDialog.setMessage(appContext.getString(R.string.searching_sources));
        // Any dismissal, whether from Back or from hideLoadingDialog, cancels the running search.
        this.loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                d("dismissed");
                cancelCurrentSearchRequest();
            }
        });
		this.loadingDialog.showDlg();
	}
	
	private void hideLoadingDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
			// Nulled so that a second hide, or the check in showLoadingDialog, does nothing
			// further.
			this.loadingDialog = null;
		}
	}

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder dialog = super.buildDialog();
        // The positive button has an empty handler and relies on the dialog's default dismiss;
        // every dismissal, by button or otherwise, reaches onFinishedSelecting with true.
        dialog.setTitle(getDialogTitle())
                .setPositiveButton(appContext.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinishedSelecting(true);
                    }
                });
        return dialog;
    }

    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();
    }

    /**
     * selectionListener must be set before the dialog is dismissed. Cancelling the
     * "picasso_search" tag stops the row image loads started in updateFeedViewItem.
     */
    void onFinishedSelecting(boolean confirmed) {
        cancelCurrentSearchRequest();
        Picasso.with(appContext).cancelTag("picasso_search");
        this.selectionListener.onDismiss(!confirmed, this.selectedProviders, this.customProviders);
	}
	
	public void setOnSelectionListener(ActionSelection selectionListener) {
		this.selectionListener = selectionListener;
	}

	private ProviderData getFixedProviderByUrl(String url) {
		if (url != null && url.endsWith("/")) { // strip the trailing slash
			url = url.substring(0, url.length() - 1);
		}
		
		if (this.providersByUrl.containsKey(url)) return this.providersByUrl.get(url);
		else return this.providersByUrl.get(url + "/"); 
	}

	/**
	 * Returns the shared built-in ProviderData when the URL is known; otherwise it builds a new
	 * custom one on every call, so callers compare custom providers by providerId, not by
	 * identity.
	 */
	ProviderData getProviderData(SearchResult searchResult) {
        String providerId = getProviderId(searchResult);
		ProviderData pd = getFixedProviderByUrl(searchResult.url);
		if (pd == null) {
			pd = generateProvider();
			pd.providerId = providerId;
			pd.channelId = providerId;
			pd.isCustom = true;
			pd.imageUrl = searchResult.imageUrl;
			pd.rssUrl = searchResult.url;
			pd.setCategory(R.string.additional_channels);
			pd.setProviderName(searchResult.title);
		}
		return pd;
	}

    /**
     * Hook that lets a subclass supply its own ProviderData instance.
     */
    ProviderData generateProvider() {
        return new ProviderData();
    }

	/**
	 * Has a single view type whose rows are never pinned; click listeners are attached once per
	 * inflated row, not on each bind.
	 */
	class FeedsAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {
		private Context context;

		public FeedsAdapter(List<ListItem> items, Context context) {
			super(context, R.layout.provider_list_item, items);
			this.context = context;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			int type = getItemViewType(position);
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (type) {
				case 0: rowView = createProviderViewItem(inflater, parent); break;
				}
			}
			
			switch (type) {
			case 0: updateFeedViewItem(rowView, position); break;
			}
			
			return rowView;
		}
		
		private void updateFeedViewItem(View rowView, int position) {
			
			ListItem item = this.getItem(position);
			SearchResult sr = (SearchResult) item.data;
			TextView txt = (TextView) rowView.findViewById(R.id.name);
			TextView txtSubTitle = (TextView) rowView.findViewById(R.id.sub_title);
			View chk = rowView.findViewById(R.id.chk);
			// The tag on the check view holds the item currently bound, so a recycled row's click
			// listener acts on the right result.
			chk.setTag(item);

			txt.setText(item.title);

			if (!TextUtils.isEmpty(sr.subtitle)) {
				txtSubTitle.setText(sr.subtitle);
				txtSubTitle.setVisibility(View.VISIBLE);
			} else {
				txtSubTitle.setVisibility(View.GONE);
			}
			if (isSelected((SearchResult) item.data)) {
				chk.setVisibility(View.VISIBLE);
			} else {
				chk.setVisibility(View.GONE);
			}
            // Cancels any load still aimed at this recycled ImageView so an image for an earlier
            // row does not land here.
            Picasso.with(rowView.getContext()).cancelRequest((ImageView)rowView.findViewById(R.id.image));
            final ImageView imageView = (ImageView)rowView.findViewById(R.id.image);

            // The colour is derived from the title; the swatch (population 10) is only used to
            // pick a readable text colour on it.
            final int color = Colors.INSTANCE.getColor(sr.title);

            // Relies on the object returned by rect() also implementing IConfigBuilder; its size
            // follows the ImageView's layout params.
            Palette.Swatch swatch = new Palette.Swatch(color, 10);
            ((TextDrawable.IConfigBuilder) textDrawableBuilder)
                    .width(imageView.getLayoutParams().width)
                    .height(imageView.getLayoutParams().height)
                    .textColor(swatch.getBodyTextColor());

            Drawable drawable = textDrawableBuilder.build(Utils.getInitials(sr.title, 4).toUpperCase(), color);

            imageView.setImageDrawable(drawable);

            if (sr.imageUrl != null) {
                imageView.setVisibility(View.VISIBLE);
                RequestCreator requestCreator = Picasso.with(rowView.getContext())
                        .load(sr.imageUrl)
                        .tag("picasso_search")
                        .fit()
                        .centerCrop();
                // The initials drawable set above is used as the placeholder while the remote
                // image loads; with no imageUrl it stays as the image.
                requestCreator.placeholder(imageView.getDrawable());
                Picasso.with(rowView.getContext()) .cancelRequest(imageView);
                requestCreator.into(imageView);
            }

			rowView.setTag(chk);
		}
		
		private void onUserConfirmedRssFeed(ListItem item) {
			addFeed((SearchResult) item.data);
		}

		/**
		 * Inflates rss_feed_details_list_item. A tap flips the check: turning it on opens a
		 * preview and adds the feed only if that preview is confirmed, and turning it off removes
		 * the feed at once.
		 */
		private View createProviderViewItem(LayoutInflater inflater, ViewGroup parent) {
			View rowView = inflater.inflate(R.layout.rss_feed_details_list_item, parent, false);
			final View chkView = rowView.findViewById(R.id.chk);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setImeVisibility(false, searchField);
					final ListItem item = (ListItem) chkView.getTag();
					chkView.setVisibility(chkView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					if (chkView.getVisibility() == View.VISIBLE) {
						final FeedPreviewDialog dialog = new FeedPreviewDialog(getActivity(), BaseSearchDialog.this.getProviderData((SearchResult) item.data), 
                                new FeedPreviewDialog.ArticleFetcher() {
                                    @Override
                                    public void fetchArticles(ProviderData providerData, FeedPreviewDialog.OnCompleteListener listener) {
                                        BaseSearchDialog.this.loadArticles(providerData, listener);
                                    }
                                });
						dialog.showDlg();
						dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog1) {
								// A result of 1 means confirmed; any other result clears the check
								// again, so the row matches the selection maps.
								if (dialog.getResult() == 1) {
									onUserConfirmedRssFeed(item);
								} else {
									// preview closed without confirming
									chkView.setVisibility(View.GONE);
								}
							}
						});
					} else {
						removeFeed((SearchResult) item.data);
					}
				}
			});
			return rowView;
		}
		
		/**
		 * Custom providers are removed through Api right away, while built-in changes only reach
		 * the caller through the maps passed on dismiss.
		 */
		private void removeFeed(SearchResult searchResult) {
			ProviderData providerData = getFixedProviderByUrl(searchResult.url);
			if (providerData != null) {
				selectedProviders.remove(providerData.providerId);
			} else {
				providerData = getProviderData(searchResult);
				customProviders.remove(providerData.providerId);
				Api.getInstance(appContext).removeCustomProvider(providerData);
			}
		}
		
		/**
		 * A custom feed is also stored through Api right away, not at dismissal.
		 */
		private void addFeed(SearchResult searchResult) {
			ProviderData providerData = getProviderData(searchResult);
			if (providerData != null) {
				if (!providerData.isCustom) {
					selectedProviders.put(providerData.providerId, providerData);
				} else {
					customProviders.put(providerData.providerId, providerData);
					Api.getInstance(appContext).addCustomProvider(providerData);
				}
			}
		}
		
		/**
		 * Uses the same keys as addFeed and removeFeed: providerId for built-in feeds, and the
		 * URL-derived id for custom ones.
		 */
		private boolean isSelected(SearchResult searchResult) {
			ProviderData providerData = getFixedProviderByUrl(searchResult.url);
			if (providerData != null) {
				return selectedProviders.containsKey(providerData.providerId);
			} else {
				return customProviders.containsKey(getProviderId(searchResult));
			}
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return false;
		}
	}
}
