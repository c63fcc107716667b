package com.zentania.newsflash.common.filters;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds a provider's link filter from the "link_filter" block of its entry in the bundled
 * providers raw resource, matched like ConverterFactory: ProviderData.rssUrl against "id".
 * {"type":"regex","regex":…} keeps links the regex finds a match in; {"type":"exclude_regex",…}
 * drops them. No block, or an unknown type, gives null (keep everything).
 */
public class FilterFactory {

	public static ITextFilter getLinkFilter(ApplicationContext context, ProviderData providerData) {
		InputStream providersJsonInputStream = context.getResources().openRawResource(R.raw.providers);

		try {
			Map providers = JSON.std.mapFrom(providersJsonInputStream);
			if (providers.containsKey("providers")) {
				for (Map<String, Object> properties : (ArrayList<Map<String, Object>>) providers.get("providers")) {
					// TextUtils.equals accepts nulls, so a null rssUrl matches an entry without
					// "id". A missing or non-object "link_filter" skips the entry.
					if (TextUtils.equals(providerData.rssUrl, (String) properties.get("id")) && properties.get("link_filter") instanceof Map) {
						Map<String, Object> filterData = (Map<String, Object>) properties.get("link_filter");
						// Compiled once and shared by every call of the returned filter.
						final Pattern pattern = Pattern.compile((String) filterData.get("regex"));
						final boolean keepOnMatch;
						if (TextUtils.equals((CharSequence) filterData.get("type"), "regex")) {
							keepOnMatch = true;
						} else if (TextUtils.equals((CharSequence) filterData.get("type"), "exclude_regex")) {
							keepOnMatch = false;
						} else {
							// An unknown type skips this entry and the search goes on; if nothing
							// else matches, the result is null.
							continue;
						}
						return new ITextFilter() {
							@Override
							public boolean filter(String text, Map<String, Object> params) {
								return pattern.matcher(text != null ? text : "").find() == keepOnMatch;
							}
						};
					}
				}
			}
		} catch (IOException e) {
			// A failed read or parse is logged and gives null, the same as having no filter.
			ExceptionHandler.logException(e);
		}
		return null;
	}
}
