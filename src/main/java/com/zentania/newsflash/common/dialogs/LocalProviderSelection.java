package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.PinnedSectionListView;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the local channels of the channels DB grouped by location. The result handed to
 * ActionSelection is the whole custom selection passed in, with the local channels ticked or
 * unticked here; on cancel it is the selection passed in, unchanged.
 */
public class LocalProviderSelection extends BaseAlertDialog {

    public interface ActionSelection {
        void onDismiss(boolean bOk, Map<String, ProviderData> result);
    }

    /**
     * A separate copy, so ticking here never changes the caller's map; on cancel the untouched
     * original is reported.
     */
    private final Map<String, ProviderData> original;
    private final HashMap<String, ProviderData> selected;
    private ActionSelection selectionListener;
    private boolean confirmed;
    /**
     * Keeps the listener from being called more than once for one dialog.
     */
    private boolean reported;

    public LocalProviderSelection(Activity parentActivity, Map<String, ProviderData> selectedCustom) {
        super(parentActivity, R.layout.providers);
        this.original = selectedCustom;
        this.selected = new HashMap<String, ProviderData>(selectedCustom);

        // location -> channels, both in name order
        TreeMap<String, List<ProviderData>> byLocation = new TreeMap<String, List<ProviderData>>(String.CASE_INSENSITIVE_ORDER);
        for (ProviderData pd : Api.getInstance(getContext()).readChannelsDB(true)) {
            // Null entries and channels with a null or empty location are left out.
            if (pd != null && !TextUtils.isEmpty(pd.location)) {
                List<ProviderData> channels = byLocation.get(pd.location);
                if (channels == null) {
                    channels = new ArrayList<ProviderData>();
                    byLocation.put(pd.location, channels);
                }
                channels.add(pd);
            }
        }
        // Each location string is followed by its channels; the adapter tells headers from
        // channels by type.
        List<Object> rows = new ArrayList<Object>();
        for (Map.Entry<String, List<ProviderData>> entry : byLocation.entrySet()) {
            rows.add(entry.getKey());
            rows.addAll(entry.getValue());
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new LocalChannelsAdapter(getContextThemeWrapper(), rows));
    }

    public void setOnSelectionListener(ActionSelection listener) {
        this.selectionListener = listener;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.add_local_channels)
                .setPositiveButton(getActivity().getString(R.string.save).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Save sets this; Cancel, Back and a touch outside leave it false, so
                        // the original map is reported.
                        confirmed = true;
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dlg = super.createDialog();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // With no listener set, nothing is reported and the result is dropped.
                if (!reported && selectionListener != null) {
                    reported = true;
                    // The working map itself is handed over, not a copy.
                    selectionListener.onDismiss(confirmed, confirmed ? selected : original);
                }
            }
        });
        return dlg;
    }

    private class LocalChannelsAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter {

        private static final int TYPE_PROVIDER = 0;
        private static final int TYPE_LOCATION = 1;

        LocalChannelsAdapter(Context context, List<Object> rows) {
            super(context, R.layout.provider_list_item, rows);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView recycle a row only into a row of the same type, which getView
            // relies on when it reuses convertView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Anything that is not a ProviderData is a location header, and only headers are
            // pinned.
            return getItem(position) instanceof ProviderData ? TYPE_PROVIDER : TYPE_LOCATION;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == TYPE_LOCATION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            Object item = getItem(position);
            if (!(item instanceof ProviderData)) {
                View v = convertView != null ? convertView : inflater.inflate(R.layout.category_list_item, parent, false);
                ((TextView) v.findViewById(R.id.name)).setText(String.valueOf(item));
                return v;
            }

            final ProviderData pd = (ProviderData) item;
            final View v = convertView != null ? convertView : inflater.inflate(R.layout.provider_list_item, parent, false);
            final CheckBox cb = (CheckBox) v.findViewById(R.id.chk);
            ((TextView) v.findViewById(R.id.name)).setText(pd.getProviderSelectionName());
            // The tick is set from the selection on every bind, because a recycled row keeps its
            // old tick.
            cb.setChecked(selected.containsKey(pd.providerId));
            // Replaced on every bind, so a recycled row updates the channel it now shows.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The CheckBox has already toggled itself, so isChecked is the new state.
                    if (cb.isChecked()) {
                        selected.put(pd.providerId, pd);
                    } else {
                        selected.remove(pd.providerId);
                    }
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row toggles the checkbox and runs its listener.
                    cb.performClick();
                }
            });
            return v;
        }
    }
}
