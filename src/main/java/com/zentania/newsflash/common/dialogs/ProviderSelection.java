/*
 * Builds a dialog where the user picks news providers: built-in providers grouped by category,
 * plus sections for local, custom feed, Facebook and Twitter channels. init works out default
 * picks and stored custom providers, and the prepare methods turn them into sections of ListItem
 * rows. Those sections are joined into displayItems, which backs a pinned-header adapter. Search
 * and local-channel sub-dialogs report back through listeners that change selection flags and
 * insert rows into displayItems in place. Saving writes each provider row back through Api, and a
 * broadcast refresh action makes an open instance save and rebuild; onDestroy sends that same
 * action.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.floaters.b4f.R;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.FirebaseUtils;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.SuperToast;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProviderSelection extends BaseAlertDialog {

    /**
     * Static, so it is shared by every instance. It is set when a dialog is shown, cleared in
     * onDestroy and read through isShown.
     */
    private static boolean dialogShown;
    private final ListView listView;
    private ProviderListAdapter adapter;
    /**
     * Becomes true only when init runs with defaults in local mode. createDialog reads it to
     * decide whether closing without a selection is blocked.
     */
    private boolean selectable = false;
    private ActionSelection selectionListener;
    private BroadcastReceiver refreshReceiver;
    /**
     * Set when a refresh broadcast arrives while the window lacks focus. onWindowFocusChanged then
     * runs the deferred refresh once focus comes back.
     */
    private boolean refreshPending = false;
    private boolean localEnabled = false;
    private boolean additionalEnabled = false;
    private List<ProviderData> localProviders;
    private List<ProviderData> extraProviders;
    private ApplicationContext appContext = getContext();
    private Api api = Api.getInstance(appContext);

    /**
     * The rows actually shown. It is the adapter's backing list, so sub-dialog callbacks edit it
     * in place and then call notifyDataSetChanged.
     */
    private ArrayList<ListItem> displayItems;
    /**
     * The section lists are rebuilt on every init. Except for the built-in list, each one starts
     * with a category header row and ends with an add-button row.
     */
    private ArrayList<ListItem> builtinItems;
    private ArrayList<ListItem> customItems;
    private ArrayList<ListItem> localItems;
    private ArrayList<ListItem> facebookItems;
    private ArrayList<ListItem> twitterItems;
    /**
     * Header rows are kept so that search results can be inserted directly below them, found with
     * indexOf on displayItems.
     */
    private ListItem customHeader;
    private ListItem facebookHeader;
    private ListItem twitterHeader;

    /**
     * Convenience form with no local or extra provider lists.
     */
    public ProviderSelection(Activity activity, boolean localEnabled, boolean additionalEnabled) {
        this(activity, localEnabled, additionalEnabled, null, null);
    }

    public ProviderSelection(
            Activity activity,
            boolean localEnabled,
            boolean additionalEnabled,
            List<ProviderData> localProviders,
            List<ProviderData> extraProviders
    ) {
        super(activity, R.layout.providers);
        this.localEnabled = localEnabled;
        this.additionalEnabled = additionalEnabled;
        this.localProviders = localProviders;
        this.extraProviders = extraProviders;
        // The list view has to be found before init, because init sets its adapter.
        listView = (ListView) findViewById(R.id.listView);

        // The first build loads default picks. Populated dynamic sections are moved to the top
        // only when local mode is on.
        init(true, localEnabled);
    }

    /**
     * Rebuilds every section, displayItems and a fresh adapter from Api state. When loadDefaults
     * and localEnabled are both set, faves is filled and those rows start selected.
     * addDynamicChannels lets populated social and custom sections come before the built-in list.
     * It is called from the constructor and again from saveAndRefreshList.
     */
    private void init(boolean loadDefaults, boolean addDynamicChannels) {
        // providers that should be selected by default
        Hashtable<String, ProviderData> faves = new Hashtable<String, ProviderData>();

        ArrayList<ProviderData> smartLinkProviders = new ArrayList<ProviderData>();

        // Default picks are made only on the first build in local mode. Refreshes pass
        // loadDefaults false, so faves stays empty and stored Api state alone decides selection.
        if (localEnabled && loadDefaults) {
            selectable = true;

            // Counts providers put into faves, so the default top-up below knows how many are
            // already picked.
            int count = 0;
            for (String tag : Providers.providersByKey.keySet()) {
                ProviderData providerDetails = Providers.providersByKey.get(tag);
                String[] requiredPackages = providerDetails.tagsC;

                // check if one of the provider's packages is installed
                for (String packageName : requiredPackages) {
                    // A provider becomes a favourite as soon as any one package in its tagsC is
                    // installed. The break stops it being counted more than once.
                    if (Utils.isPackageInstalled(packageName, appContext)) {
                        faves.put(providerDetails.channelId, providerDetails);
                        count++;
                        break;
                    }
                }
            }

            // Extra providers that are built-in become faves, counted once thanks to the
            // containsKey check. Unknown ones are kept to show as custom channels, and built-in
            // ones already in faves are skipped.
            if (extraProviders != null) {
                for (ProviderData provider : extraProviders) {
                    if (Providers.providerNames.contains(provider.channelId)
                            && !faves.containsKey(provider.channelId)) {
                        // built-in provider, select it by default
                        faves.put(provider.channelId,
                                Providers.providersByKey.get(api.getProviderId(provider.channelId)));
                        count++;
                    } else if (!Providers.providerNames.contains(provider.channelId)) {
                        // otherwise collect it separately
                        smartLinkProviders.add(provider);
                    }
                }
            }

            for (String channel : Providers.defaultChannels) {
                // Defaults from Providers.defaultChannels only top up until count reaches that
                // array's length. With 2 providers already picked and 3 entries in defaultChannels,
                // only one more is added.
                if (count < Providers.defaultChannels.length && !faves.containsKey(channel)) {
                    faves.put(channel, Providers.providersByKey.get(api.getProviderId(channel)));
                    count++;
                }
            }
        }

        // display items for view
        displayItems = new ArrayList<ListItem>();

        // Already existing custom channels
        ArrayList<ProviderData> customChannels = new ArrayList<ProviderData>(
                api.getCustomProviders().values());
        // Merging these in lets them reach the local, custom and social sections according to
        // their location and type.
        customChannels.addAll(smartLinkProviders);

        // setup builtin channels
        prepareBuiltinChannels(faves);

        // setup local channels
        if (SharedAppUtils.get().shouldDisplayLocalChannels()) {
            prepareLocalChannels(customChannels, localProviders);
        }

        // setup custom feedly channels
        prepareCustomChannels(customChannels);

        // setup social feeds
        prepareSocialChannels(customChannels);

        // channels enabled
        boolean hasFb = false;
        boolean hasTwitter = false;
        boolean hasFeedly = false;

        // Example, with every network supported and local channels displayed: if Facebook holds
        // two pages and Twitter none, the order becomes Facebook, built-in, local, Twitter,
        // custom.
        if (addDynamicChannels) {
            // sections that already hold channels go first
            if (Common.isFbSupported() && hasChannels(facebookItems)) {
                displayItems.addAll(facebookItems);
                hasFb = true;
            }

            if (Common.isTwitterSupported() && hasChannels(twitterItems)) {
                displayItems.addAll(twitterItems);
                hasTwitter = true;
            }

            if (Common.isFeedlySupported() && hasChannels(customItems)) {
                displayItems.addAll(customItems);
                hasFeedly = true;
            }
        }

        // items to display
        if (hasChannels(builtinItems))
            displayItems.addAll(builtinItems);

        // localItems only exists when prepareLocalChannels ran, which happens under this same
        // condition, so the two checks must stay in step.
        if (SharedAppUtils.get().shouldDisplayLocalChannels())
            displayItems.addAll(localItems);

        if (!hasFb && Common.isFbSupported()) // may already be added if we have fb channels
            displayItems.addAll(facebookItems);

        if (!hasTwitter && Common.isTwitterSupported()) // may already be added if we have twitter
            // channels
            displayItems.addAll(twitterItems);

        if (!hasFeedly && Common.isFeedlySupported()) // may already be added if we have feedly
            // channels
            displayItems.addAll(customItems);

        // A new adapter is created on every init so the list shows the rebuilt displayItems.
        adapter = new ProviderListAdapter(displayItems, getContextThemeWrapper());
        listView.setAdapter(adapter);
        listView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Collects the selected rows of one kind, custom or built-in, from displayItems, keyed by
     * providerId. Rows in sections that are not displayed are left out. If an id repeats, the
     * provider of the last matching row wins.
     */
    private HashMap<String, ProviderData> getSelectedProviders(boolean bCustom) {
        HashMap<String, ProviderData> selected = new HashMap<String, ProviderData>();
        for (ListItem mi : displayItems)
            if (mi.custom == bCustom && mi.selected) {
                selected.put(mi.providerId, mi.provider);
            }

        return selected;
    }

    /**
     * Sorts in place by display name, ignoring case. Any exception, such as one from a null
     * displayName, is logged instead of thrown, so building the dialog continues.
     */
    private void sortListItems(ArrayList<ListItem> items)
    {
        try {
            Collections.sort(items, new Comparator<ListItem>() {
                public int compare(ListItem item1, ListItem item2) {
                    return item1.displayName.compareToIgnoreCase(item2.displayName);
                }
            });

        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // Positive saves and shows a toast, while negative leaves storage untouched; both restart
        // custom-provider polling through onFinishedSelecting. The neutral button gets no listener
        // here because onShowDialogCalled attaches a View listener to it, which keeps the dialog
        // open after the click.
        return super.buildDialog()
                .setTitle(R.string.choose_providers)
                .setPositiveButton(appContext.getString(R.string.save_noun).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onFinishedSelecting(true);
                            }
                        })
                .setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onFinishedSelecting(false);
                            }
                        })
                .setNeutralButton(appContext.getString(R.string.add_source_btn).toUpperCase(), null);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected AlertDialog createDialog() {
        // In selectable mode the positive button's View listener is replaced once the dialog is
        // shown, so the builder's listener no longer runs. Closing then happens by hand through
        // alert.dismiss after saving.
        final AlertDialog alert = super.createDialog();
        if (selectable) {
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                // the dialog only closes once at least one provider is selected

                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            boolean bCanClose = false;

                            // Any selected row is enough, whether built-in or custom.
                            for (ListItem item : displayItems) {
                                if (item.selected) {
                                    bCanClose = true;
                                    break;
                                }
                            }

                            if (bCanClose) {
                                onFinishedSelecting(true);
                                alert.dismiss();
                            } else {
                                Toast.makeText(
                                        appContext,
                                        appContext
                                                .getString(R.string.choose_at_least_one_provider),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            });

            // Returning true consumes every key event, not only Back, so Back cannot cancel the
            // dialog. Back also shows the hint toast.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Toast.makeText(
                                appContext,
                                appContext.getString(R.string.choose_at_least_one_provider),
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            // Together with the key listener, this leaves the positive button as the only way to
            // close in selectable mode.
            alert.setCanceledOnTouchOutside(false);

        }

        return alert;
    }


    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();

        // Cleared again in onDestroy.
        dialogShown = true;

        AlertDialog dialog = getDialog();

        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Setting the button's View listener instead of a builder listener keeps the dialog open
        // while the add flow opens on top of it.
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAdditionalChannels();
                Analytics.getInstance(appContext).
                        sendEvent("User", "Clicked add custom");
            }
        });

        // Horizontal padding becomes half the top padding. For example, a top padding of 16 gives
        // the neutral button 8 left and right, and the negative button 16 left, top and right,
        // taken from the neutral button's values.
        neutralButton.setPadding(neutralButton.getPaddingTop() / 2, neutralButton.getPaddingTop(),
                neutralButton.getPaddingTop() / 2, neutralButton.getPaddingBottom());

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setPadding(neutralButton.getPaddingTop(), neutralButton.getPaddingTop(),
                neutralButton.getPaddingTop(), neutralButton.getPaddingBottom());

        if (additionalEnabled) {

        }
        // The neutral button is hidden whatever additionalEnabled is. The section add-button rows
        // remain in the list.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);

        // Registered on each show. onDestroy unregisters it.
        registerRefreshReceiver();

        // open the Facebook page search right away if no Facebook channels exist yet
        if (!hasChannels(facebookItems)) {
            // hasChannels counts only provider rows, so the header and add-button rows that
            // facebookItems always holds do not count.
            onAddFbPages();
        }
    }

    /**
     * Opens the local channel picker, seeded with the custom rows currently selected. In the
     * callback, each custom row's selection is set from whether result holds its providerId. Each
     * result provider not yet in displayItems, matched by providerId through ListItem.equals, is
     * inserted as a selected row just below the local channels header.
     */
    private void onAddLocalChannels() {
        final LocalProviderSelection selDlg =
                new LocalProviderSelection(getActivity(), getSelectedProviders(true));

        selDlg.setOnSelectionListener(new LocalProviderSelection.ActionSelection() {
            @Override
            public void onDismiss(boolean bOk, Map<String, ProviderData> result) {

                // k counts rows up to and including the current one, so when the header is found
                // localChannelsCount is its index plus one, the slot just below it. For example, a
                // header at index 5 gives 6.
                int k = 0;
                int localChannelsCount = 0;
                for (ListItem item : displayItems) {
                    k++;
                    if (item.custom)
                        item.selected = result.containsKey(item.providerId);
                    if (item.type == ITEM_TYPE_CAT && TextUtils.equals(item.displayName,
                            appContext.getString(R.string.local_channels))) {
                        localChannelsCount = k;
                    }
                }

                if (!result.isEmpty()) {
                    for (ProviderData cd : result.values()) {
                        ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId,
                                cd.getProviderSelectionName(), null, true, cd);
                        item.selected = true;
                        // Every new row goes into the same slot, so later result entries end up
                        // above earlier ones.
                        if (!displayItems.contains(item))
                            displayItems.add(localChannelsCount, item);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
        selDlg.showDlg();
    }

    private void onAddAdditionalChannels() {
        // Facebook page search if supported, otherwise custom feed search if supported
        if (Common.isFbSupported()) {
            onAddFbPages();
        } else if (Common.isFbSupported()) {
            new AdditionalProvidersContextMenuDialog(getActivity(), new AdditionalProvidersContextMenuDialog.Callback() {
                @Override
                public void onFeedlyProviders() {
                    onAddCustomChannels();
                }

                @Override
                public void onFbPages() {
                    onAddFbPages();
                }

                @Override
                public void onTwitterUsers() {
                    onAddTwitterUsers();
                }
            }).showDlg();
        } else if (Common.isFeedlySupported()) {
            onAddCustomChannels();
        }
    }

    /**
     * The search dialog is given the current built-in and custom selections. Its result comes back
     * through showCustomProviderSearchDialog.
     */
    private void onAddCustomChannels() {
        BaseSearchDialog selDlg =
                new SearchRssFeedsDialog(getActivity(), getSelectedProviders(false),
                        getSelectedProviders(true));
        showCustomProviderSearchDialog(selDlg);
    }

    private void onAddFbPages() {
        // When Facebook is unsupported, a feature-not-supported toast is shown instead of opening
        // the search.
        if (Common.isFbSupported()) {
            BaseSearchDialog selDlg =
                    new SearchFbPagesDialog(getActivity(), getSelectedProviders(false),
                            getSelectedProviders(true));
            showCustomProviderSearchDialog(selDlg);
        } else {
            SuperToast.create(getActivity(),
                    getContext().getString(R.string.feature_not_supported,
                            appContext.getString(R.string.facebook)), 2500).show();
        }
    }

    private void onAddTwitterUsers() {
        if (Common.isTwitterSupported()) {
            BaseSearchDialog selDlg =
                    new SearchTwitterUsersDialog(getActivity(), getSelectedProviders(false),
                            getSelectedProviders(true));
            showCustomProviderSearchDialog(selDlg);
        } else {
            SuperToast.create(getActivity(),
                    getContext().getString(R.string.feature_not_supported,
                            appContext.getString(R.string.twitter)), 2500).show();
        }
    }

    /**
     * Applies a search dialog's result to the list. Every row's selection is reset from the
     * returned maps, custom rows against customProviders and built-in rows against
     * builtinProviders, so anything deselected in the search is deselected here too. New custom
     * providers are inserted selected according to their type, then the list scrolls to the last
     * row.
     */
    private void showCustomProviderSearchDialog(BaseSearchDialog selDlg) {
        selDlg.setOnSelectionListener(new BaseSearchDialog.ActionSelection() {
            @Override
            public void onDismiss(boolean bOk, Map<String, ProviderData> builtinProviders,
                                  Map<String, ProviderData> customProviders) {
                for (ListItem item : displayItems) {
                    item.selected = (item.custom && customProviders.containsKey(item.providerId))
                            || (!item.custom && builtinProviders.containsKey(item.providerId));
                }

                for (ProviderData cd : customProviders.values()) {
                    ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId,
                            cd.getProviderSelectionName(), null, true, cd);
                    item.selected = true;
                    if (cd.type == 0) {
                        if (!displayItems.contains(item)) {
                            // Type 0 goes below the custom header and its description row, hence
                            // the +2. For example, a header at index 10 puts the new row at 12.
                            // Types other than 0, 2 and 3 are not inserted.
                            displayItems.add(displayItems.indexOf(customHeader) + 2, item);
                        }
                    } else if (cd.type == 2) {
                        if (!displayItems.contains(item)) {
                            // Facebook and Twitter sections have no description row, so new rows
                            // go directly below the header.
                            displayItems.add(displayItems.indexOf(facebookHeader) + 1, item);
                        }
                    } else if (cd.type == 3) {
                        if (!displayItems.contains(item)) {
                            displayItems.add(displayItems.indexOf(twitterHeader) + 1, item);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                // The guard skips scrolling when displayItems is empty.
                if (displayItems.size() - 1 >= 0)
                    listView.setSelectionFromTop(displayItems.size() - 1, 0);
            }
        });
        selDlg.showDlg();
    }

    /**
     * Runs for both the positive and negative buttons. Only a positive result saves, but polling
     * is restarted in both cases.
     */
    private void onFinishedSelecting(boolean bOK) {
        if (bOK) {
            // Save the selection
            saveProviders();

            Toast.makeText(appContext, appContext.getString(R.string.list_updated_successfully),
                    Toast.LENGTH_SHORT).show();
        }

        api.startCustomProvidersPolling();
    }

    /**
     * Writes every provider row back through Api. Custom rows, including fixed providers, which
     * are built with custom true, are added or removed as custom providers. Built-in rows have
     * their enabled flag set. Rows in sections that are not displayed are not touched.
     */
    private void saveProviders() {
        // If any are no longer in faves remove them from custom
        for (ListItem item : displayItems) {
            if (item.type == ITEM_TYPE_PROV) {
                if (item.custom) {
                    if (item.selected) {
                        api.addCustomProvider(item.provider);
                    } else {
                        api.removeCustomProvider(item.provider);
                    }
                } else {
                    api.setIsProviderEnabled(api.getProviderId(item.providerId), item.selected);
                }
            }
        }

        FirebaseUtils.updateFirebaseProviders(appContext);

        // The string form of the selected names list has its square brackets stripped, so "[A, B]"
        // is sent as "A, B".
        Analytics.getInstance(appContext).
                sendEvent("User", "Selected Providers", api.getSelectedProvidersNames().toString().
                        replaceAll("\\[|\\]", ""));
    }

    /**
     * Called from onDestroy, whichever button closed the dialog.
     */
    public interface ActionSelection {
        void onDismiss();
    }

    public void setOnSelectionListener(ActionSelection listener) {
        selectionListener = listener;
    }


    /**
     * Walks Providers.providerNames in order and adds a category header whenever the category
     * differs from the previous row's, so grouping depends on that order. For example, categories
     * News, News, Sport give header News, two rows, header Sport, one row. Fixed providers follow
     * and share the same running header, so no new header appears if the first one matches the
     * last built-in category.
     */
    private void prepareBuiltinChannels(Hashtable<String, ProviderData> faves) {
        builtinItems = new ArrayList<ListItem>();

        String currentHeader = null;
        for (String channel : Providers.providerNames) {
            String cHead = Providers.providersByKey.get(api.getProviderId(channel)).getCategoryName(appContext);
            if (!TextUtils.equals(cHead, currentHeader)) {
                ListItem itemHeader = new ListItem(ITEM_TYPE_CAT, cHead);
                builtinItems.add(itemHeader);
            }

            currentHeader = cHead;

            ListItem item = new ListItem(
                    ITEM_TYPE_PROV,
                    channel,
                    SharedAppUtils.get().fixProviderListName(api.getChannelName(channel)),
                    null,
                    false,
                    Providers.providersByKey.get(api.getProviderId(channel)));

            // A built-in row is selected if it is a default pick or already enabled. It is then
            // enabled in Api immediately, so default picks are stored even before Save.
            if (faves.containsKey(channel) || api.getIsProviderEnabled(
                    api.getProviderId(channel))) {
                item.selected = true;
                api.setIsProviderEnabled(api.getProviderId(channel), true);
            }

            builtinItems.add(item);
        }

        // add fixed providers
        List<ProviderData> fixedProvs = api.readFixedProviders(false);
        for (ProviderData provider : fixedProvs) {
            String cHead = provider.getCategoryName(appContext);
            if (!TextUtils.equals(cHead, currentHeader)) {
                ListItem itemHeader = new ListItem(ITEM_TYPE_CAT, cHead);
                builtinItems.add(itemHeader);
            }

            currentHeader = cHead;

            // Fixed providers are marked custom, so saveProviders handles them like custom
            // channels. Their enabled check uses providerId, while faves is keyed by channelId.
            ListItem item = new ListItem(ITEM_TYPE_PROV, provider.channelId,
                    provider.getProviderSelectionName(), null, true, provider);
            if (faves.containsKey(provider.channelId) || api.getIsProviderEnabled(provider.providerId)) {
                item.selected = true;
            }

            builtinItems.add(item);
        }

        SharedAppUtils.get().addLinks(builtinItems, appContext);
    }

    /**
     * Builds the local section. Stored custom channels with a non-empty location are shown
     * selected and sorted. In local mode, localProviders entries not already present by providerId
     * are then added unselected. The header is inserted at index 0 after sorting so it stays on
     * top, and the add-button row tagged "local" goes last.
     */
    private void prepareLocalChannels(ArrayList<ProviderData> customChannels,
                                      List<ProviderData> localProviders
    ) {

        localItems = new ArrayList<ListItem>();
        if (customChannels.size() > 0) {
            for (ProviderData cd : customChannels) {
                ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId, cd.getProviderSelectionName(),
                        null, true, cd);
                item.selected = true;

                // add only local channels
                if (!TextUtils.isEmpty(cd.location))
                    localItems.add(item);
            }
            sortListItems(localItems);
        }

        // add local newsflash channels
        if (localEnabled && localProviders != null) {
            for (ProviderData cd : localProviders) {
                ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId, cd.getProviderSelectionName(),
                        null, true, cd);
                if (!localItems.contains(item))
                    localItems.add(item);
            }
        }

        // local channels category
        localItems.add(0, new ListItem(ITEM_TYPE_CAT, appContext.getString(R.string.local_channels)));

        // add the Add button at the end
        localItems.add(new ListItem(ITEM_TYPE_ADDBTN, "local", null));
    }

    /**
     * Builds the custom feed section from type 0 channels that have no location, skipping ids
     * already present as built-in rows. The header at index 0 and the description at index 1 are
     * the fixed offsets that the +2 insertion in showCustomProviderSearchDialog depends on.
     */
    private void prepareCustomChannels(ArrayList<ProviderData> customChannels) {

        customItems = new ArrayList<ListItem>();

        // add the header
        customHeader = new ListItem(ITEM_TYPE_CAT, appContext.getString(R.string.additional_channels));

        // add feedly custom channels
        if (customChannels.size() > 0) {
            for (ProviderData cd : customChannels) {
                // skip providers already in the built-in list
                if (doesListContainProvider(builtinItems, cd))
                    continue;

                ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId, cd.getProviderSelectionName(),
                        null, true, cd);
                item.selected = true;

                if (TextUtils.isEmpty(cd.location) && cd.type == 0)
                    customItems.add(item);
            }
            sortListItems(customItems);
        }

        customItems.add(0, customHeader);

        // Description for feedly search field
        customItems.add(1, new ListItem(ITEM_TYPE_DESCRIPTION,
                appContext.getString(R.string.add_source_btn_hint)));

        // add the Add button at the end
        customItems.add(new ListItem(ITEM_TYPE_ADDBTN, "custom", null));
    }

    /**
     * Builds the Facebook section from type 2 channels and the Twitter section from type 3
     * channels; other types are ignored here. Ids already present as built-in rows are skipped,
     * and the remaining rows are shown selected and sorted before the header and add-button row
     * are added.
     */
    private void prepareSocialChannels(ArrayList<ProviderData> customChannels) {

        facebookItems = new ArrayList<ListItem>();
        twitterItems = new ArrayList<ListItem>();
        facebookHeader = new ListItem(ITEM_TYPE_CAT, appContext.getString(R.string.facebook));
        twitterHeader = new ListItem(ITEM_TYPE_CAT, appContext.getString(R.string.twitter));

        if (customChannels.size() > 0) {
            for (ProviderData cd : customChannels) {
                // skip providers already in the built-in list
                if (doesListContainProvider(builtinItems, cd))
                    continue;

                ListItem item = new ListItem(ITEM_TYPE_PROV, cd.providerId, cd.getProviderSelectionName(),
                        null, true, cd);
                item.selected = true;

                if (cd.type == 2)
                    facebookItems.add(item);
                else if (cd.type == 3)
                    twitterItems.add(item);
            }

            sortListItems(facebookItems);
            sortListItems(twitterItems);
        }

        facebookItems.add(0, facebookHeader);
        // add the Add button at the end
        facebookItems.add(new ListItem(ITEM_TYPE_ADDBTN, "facebook", null));

        twitterItems.add(0, twitterHeader);
        // add the Add button at the end
        twitterItems.add(new ListItem(ITEM_TYPE_ADDBTN, "twitter", null));
    }

    /**
     * Each section always holds a header and an add-button row, so its size cannot show whether it
     * has channels; only provider rows count. An empty list gives false.
     */
    private boolean hasChannels(ArrayList<ListItem> items) {
        for (ListItem item : items)
            if (item.type == ITEM_TYPE_PROV) {
                return true;
            }
        return false;
    }

    /**
     * Matches by providerId among provider rows only, so headers and buttons whose text happens to
     * equal an id are ignored.
     */
    private boolean doesListContainProvider(ArrayList<ListItem> items, ProviderData cd) {
        for (ListItem item : items)
            if (item.type == ITEM_TYPE_PROV && TextUtils.equals(item.providerId, cd.providerId))
                return true;

        return false;
    }

    /**
     * The receiver object is created once and reused, and it is registered on the application
     * context for the refresh action. A refresh runs at once if the dialog has focus; otherwise it
     * is deferred until focus returns.
     */
    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && TextUtils.equals("com.floaters.b4f.evt5", intent.getAction())) {
                        d("Refresh providers received");

                        if (hasFocus())
                            saveAndRefreshList();
                        else
                            refreshPending = true;
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.floaters.b4f.evt5");
        appContext.registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Errors while unregistering are logged. The field is cleared so that the next registration
     * creates a new receiver.
     */
    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            try {
                appContext.unregisterReceiver(refreshReceiver);
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }

            refreshReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the refresh action is broadcast, so this instance
        // does not handle its own broadcast. setPackage limits delivery to this app's package.
        super.onDestroy();

        dialogShown = false;

        if (selectionListener != null)
            selectionListener.onDismiss();

        unregisterRefreshReceiver();

        Intent intent = new Intent();
        intent.setPackage(appContext.getPackageName());
        intent.setAction("com.floaters.b4f.evt5");
        appContext.sendBroadcast(intent);
    }

    @Override
    protected void onWindowFocusChanged(boolean bHasFocus) {
        super.onWindowFocusChanged(bHasFocus);

        d("onWindowFocusChanged " + bHasFocus);

        // Posting to a Handler makes saveAndRefreshList run after this focus callback returns, not
        // inside it.
        if (bHasFocus && refreshPending) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    saveAndRefreshList();
                }
            });
        }
    }

    /**
     * The flag is cleared first. The on-screen selections are saved before init rebuilds from Api,
     * or unsaved checks would be lost. The rebuild skips defaults and always lets populated
     * dynamic sections lead.
     */
    private void saveAndRefreshList() {
        refreshPending = false;
        saveProviders();
        init(false, true);
    }

    public static boolean isShown() {
        return dialogShown;
    }

    /**
     * Row kinds. Their values 0 to 3 also serve as adapter view types, which matches
     * getViewTypeCount returning 4.
     */
    private static final int ITEM_TYPE_PROV = 0;
    private static final int ITEM_TYPE_CAT = 1;
    private static final int ITEM_TYPE_DESCRIPTION = 2;
    private static final int ITEM_TYPE_ADDBTN = 3;

    /**
     * One list row. For header and description rows, providerId carries the text, which the
     * shorter constructors also copy into displayName. Add-button rows carry the section tag and a
     * null displayName.
     */
    public static class ListItem {
        public int type; // row kind: provider, category, description or add button
        public String providerId;
        public String displayName;
        public String linkUrl;
        /**
         * Changed by the checkboxes and the dialog callbacks, and read when saving.
         */
        public boolean selected;
        /**
         * Decides whether saving goes through add or removeCustomProvider or through
         * setIsProviderEnabled.
         */
        public boolean custom;
        public ProviderData provider;

        public ListItem(int type, String providerId, String displayName, String linkUrl,
                        boolean custom, ProviderData provider) {
            this.type = type;
            this.providerId = providerId;
            this.displayName = displayName;
            this.linkUrl = linkUrl;

            this.custom = custom;
            this.provider = provider;
        }

        public ListItem(int type, String providerId, String displayName, String linkUrl) {
            this(type, providerId, displayName, linkUrl, false, null);
        }

        public ListItem(int type, String providerId, String displayName) {
            this(type, providerId, displayName, null);
        }

        public ListItem(int type, String providerId) {
            this(type, providerId, providerId);
        }

        public String toString() {
            return displayName;
        }

        /**
         * Equality compares providerId only. contains and indexOf on displayItems rely on this to
         * skip duplicates and find headers.
         */
        @Override
        public boolean equals(Object o) {
            ListItem other = (ListItem) o;
            return TextUtils.equals(other.providerId, providerId);
        }
    }

    /**
     * Adapter over displayItems. Category header rows are pinned by PinnedSectionListView.
     */
    class ProviderListAdapter extends ArrayAdapter<ListItem> implements
            PinnedSectionListView.PinnedSectionListAdapter {
        private Context context;

        public ProviderListAdapter(List<ListItem> items, Context ctx) {
            super(ctx, R.layout.provider_list_item, items);
            this.context = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A type-specific layout is inflated only when no view is recycled, then the row is
            // bound. Reuse works because getItemViewType makes the list recycle only views of the
            // same kind.
            int type = getItemViewType(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                if (type == ITEM_TYPE_PROV)
                    convertView = createProviderViewItem(inflater, parent);
                else if (type == ITEM_TYPE_CAT)
                    convertView = createCategoryViewItem(inflater, parent);
                else if (type == ITEM_TYPE_DESCRIPTION)
                    convertView = createTextViewItem(inflater, parent);
                else if (type == ITEM_TYPE_ADDBTN)
                    convertView = createAddButtonViewItem(inflater, parent);
            }

            if (type == ITEM_TYPE_PROV)
                updateProviderViewItem(convertView, position);
            else if (type == ITEM_TYPE_CAT)
                updateCategoryViewItem(convertView, position);
            else if (type == ITEM_TYPE_DESCRIPTION)
                updateTextViewItem(convertView, position);
            else if (type == ITEM_TYPE_ADDBTN)
                updateAddBtnViewItem(convertView, position);

            return convertView;
        }

        /**
         * The checkbox tag holds the row item so its click listener, created only once, finds the
         * current row after recycling. The row tag holds the checkbox so a tap on the row can
         * forward to it.
         */
        private void updateProviderViewItem(final View v, int position) {
            final ListItem mi = displayItems.get(position);
            TextView txtView = (TextView) v.findViewById(R.id.name);
            final CheckBox cb = (CheckBox) v.findViewById(R.id.chk);

            cb.setTag(mi);

            txtView.setText(getItem(position).displayName);
            cb.setChecked(mi.selected);

            v.setTag(cb);
        }

        private void updateCategoryViewItem(View v, int position) {
            String categoryName = getItem(position).toString();
            TextView textView = (TextView) v.findViewById(R.id.name);
            textView.setText(categoryName);
        }

        /**
         * The text is parsed as HTML, and rows that have a linkUrl are shown in a link color.
         */
        private void updateTextViewItem(View v, int position) {
            final ListItem mi = getItem(position);
            final TextView textView = (TextView) v.findViewById(R.id.name);

            Spanned text = Html.fromHtml(mi.toString());

            if (mi.linkUrl != null) {
                text = Html.fromHtml("<font color=\"#0000FF\">" + text + "</font>");
            }

            textView.setText(text);
            textView.setTag(mi);
        }

        /**
         * The button label comes from the section tag set in the prepare methods.
         */
        private void updateAddBtnViewItem(View v, int position) {
            final ListItem mi = displayItems.get(position);
            Button btnAdd = (Button) v.findViewById(R.id.btn_add);

            // button title depends on the section
            if (TextUtils.equals(mi.providerId, "custom")) {
                btnAdd.setText(R.string.add_custom_channels);
            } else if (TextUtils.equals(mi.providerId, "local")) {
                btnAdd.setText(R.string.add_local_channels);
            } else if (TextUtils.equals(mi.providerId, "facebook")) {
                btnAdd.setText(R.string.add_fb_channels);
            } else if (TextUtils.equals(mi.providerId, "twitter")) {
                btnAdd.setText(R.string.add_twitter_channels);
            }

            btnAdd.setTag(mi);
        }

        private View createProviderViewItem(LayoutInflater inflater, ViewGroup parent) {
            final View v = inflater.inflate(R.layout.provider_list_item, parent, false);
            final CheckBox cb = (CheckBox) v.findViewById(R.id.chk);

            // Checking marks the row selected and refreshes the list. Unchecking only clears the
            // flag.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListItem mi = (ListItem) cb.getTag();

                    if (cb.isChecked()) {
                        mi.selected = true;
                        notifyDataSetChanged();
                    } else {
                        mi.selected = false;
                    }
                }
            });

            // A tap anywhere on the row toggles the checkbox through the tag set when binding.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CheckBox) v.getTag()).performClick();
                }
            });

            return v;
        }

        private View createCategoryViewItem(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.category_list_item, parent, false);
        }

        private View createTextViewItem(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.text_provider_list_item, parent, false);

            TextView textView = (TextView) v.findViewById(R.id.name);

            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ListItem mi = (ListItem) (view.getTag());

                    // Opens the row's link with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed
                    // because the activity is started from the application context, not an
                    // activity. Launch failures, such as no app to handle the link, are logged.
                    if (mi.linkUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mi.linkUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            appContext.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ExceptionHandler.logException(ex);
                        }
                    }
                }
            });

            return v;
        }

        private View createAddButtonViewItem(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.add_btn_list_item, parent, false);
            Button btnAdd = (Button) v.findViewById(R.id.btn_add);

            // Dispatches on the row's section tag to that section's add flow.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListItem mi = (ListItem) (view.getTag());

                    if (TextUtils.equals(mi.providerId, "custom"))
                        onAddCustomChannels();
                    else if (TextUtils.equals(mi.providerId, "local"))
                        onAddLocalChannels();
                    else if (TextUtils.equals(mi.providerId, "facebook"))
                        onAddFbPages();
                    else if (TextUtils.equals(mi.providerId, "twitter"))
                        onAddTwitterUsers();
                }
            });

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item falls back to the provider view type.
            ListItem item = getItem(position);
            return item != null ? item.type : ITEM_TYPE_PROV;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only category headers stay pinned at the top while their section scrolls.
            return viewType == ITEM_TYPE_CAT;
        }
    }
}
