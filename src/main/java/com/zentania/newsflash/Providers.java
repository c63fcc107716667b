/*
 * Builds lookup tables of channel providers once, when the class loads: a list of distinct channel
 * ids, a map from channel id to its default provider's key, and a map from key to provider data.
 * The provider list they are built from is created empty, so as shown all three tables stay empty.
 * Separately, the instance methods lazily build one static map of date formats keyed by provider
 * id. A lookup for an unregistered id falls back to the "Default" entry.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.ProviderData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Providers {

    public static final String[] defaultChannels = new String[0];

    public static final ArrayList<String> providerNames;
    public static final Map<String, String> defaultProviderKeys;
    public static final Map<String, ProviderData> providersByKey;

    static {

        ArrayList<ProviderData> providers = new ArrayList<>();
        providerNames = new ArrayList<>();

        // Keeps the first occurrence of each channel id, in list order. Later duplicates are
        // skipped by a linear contains check.
        for (int i = 0; i < providers.size(); i++){
            if (!providerNames.contains(providers.get(i).channelId)){
                providerNames.add(providers.get(i).channelId);
            }
        }


        Map<String, String> defaultKeys = new Hashtable<String, String>();
        Map<String, ProviderData> byKey = new Hashtable<String, ProviderData>();
        for (ProviderData data : providers) {
            // The key is the channel id alone, or the channel id plus "-" plus the locale. For
            // example, channel "x" with locale "he" gives "x-he". A later provider with the same
            // key replaces the earlier one in byKey, and the last default per channel wins in
            // defaultKeys.
            String key = data.channelId;
            if (data.locale != null) key += "-" + data.locale;
            if (data.isDefault) defaultKeys.put(data.channelId, key);
            byKey.put(key, data);
        }

        // Both maps are wrapped read-only, so the tables cannot be changed after class
        // initialisation.
        defaultProviderKeys = Collections.unmodifiableMap(defaultKeys);
        providersByKey = Collections.unmodifiableMap(byKey);
    }

    /**
     * Shared by all instances. It stays null until the first getDateFormatsMap call fills it.
     */
    private static Map<String, SimpleDateFormat> dateFormats = null;
    public SimpleDateFormat getDateFormat(final String providerId, final String link) {
        // Returns the shared format registered for providerId, or otherwise the "Default" format.
        // Both are the same instances on every call.
        if (getDateFormatsMap().containsKey(providerId)) return getDateFormatsMap().get(providerId);
        return getDateFormatsMap().get("Default");
    }

    public Map<String, SimpleDateFormat> getDateFormatsMap() {
        if (dateFormats == null) initDateFormatsMap();
        return dateFormats;
    }

    private void initDateFormatsMap() {
        Map<String, String> dfs = new HashMap<String, String>();
        dfs.put("Default", "EEE, dd MMM yyyy HH:mm:ss Z");
        dateFormats = new Hashtable<String, SimpleDateFormat>(dfs.size());
        for (Map.Entry<String, String> entry : dfs.entrySet()) {
            SimpleDateFormat df = new SimpleDateFormat(entry.getValue(), Locale.ENGLISH);
            // English locale means day and month names are read and written in English. Times
            // without an explicit offset are taken in the Asia/Jerusalem zone.
            df.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
            dateFormats.put(entry.getKey(), df);
        }
    }
}
