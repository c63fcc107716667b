/*
 * Builds the text converter a provider uses for image URLs, titles or links from the bundled
 * providers JSON resource. Each getter passes its key to getConverter. That method reads and
 * parses the whole resource on every call and finds the entry whose "id" equals the provider's
 * rssUrl. It then turns that entry's converter object into a concrete converter according to its
 * "type" string. Types not handled here go to fallbackFactory when one is set; otherwise the
 * lookup yields null, as it does for a missing entry or key and for a read failure.
 */
package com.zentania.newsflash.common.converters;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConverterFactory {

	/**
	 * Consulted only for converter objects whose type matches none of the built-in ones; while it
	 * is null, those yield no converter.
	 */
	private static IConverterFactory fallbackFactory;

	public static ITextConverter getImageConverter(ApplicationContext context, ProviderData providerData) {
		return getConverter(context, providerData, "image_converter");
	}

	public static ITextConverter getTitleConverter(ApplicationContext context, ProviderData providerData) {
		return getConverter(context, providerData, "title_converter");
	}

	public static ITextConverter getLinkConverter(ApplicationContext context, ProviderData providerData) {
		return getConverter(context, providerData, "link_converter");
	}

	/**
	 * Returns null when the resource has no "providers" list, no entry matches, the entry lacks
	 * the key, or reading fails with an IOException; a wrongly typed value instead throws a
	 * ClassCastException to the caller.
	 */
	private static ITextConverter getConverter(ApplicationContext context, ProviderData providerData, String key) {
		// Read the entire providers JSON
		InputStream providersJsonInputStream = context.getResources().openRawResource(R.raw.providers);

		try {
			Map providers = JSON.std.mapFrom(providersJsonInputStream);
			if (providers.containsKey("providers")) {
				// The loop does not stop at the first matching entry: if that entry has no
				// converter for this key, or has an unknown type with no fallback, later entries
				// with the same id are still tried.
				for (Map<String, Object> properties : (ArrayList<Map<String, Object>>)providers.get("providers")) {
					if (TextUtils.equals(providerData.rssUrl , (String)properties.get("id"))) {
						Map<String, Object> converterData = null;
						if (properties.containsKey(key))
							converterData = (Map<String, Object>)properties.get(key);
						if (converterData != null) {

							if (TextUtils.equals((CharSequence) converterData.get("type"), "replace")) {
								return new TextReplaceConverter((String) converterData.get("before"), (String) converterData.get("after"));
							}
							if (TextUtils.equals((CharSequence) converterData.get("type"), "replace_multi")) {
								ArrayList<Map<String, Object>> pairs = (ArrayList<Map<String, Object>>) converterData.get("pairs");
								return new TextReplaceMultiConverter(pairs);
							}
							if (TextUtils.equals((CharSequence) converterData.get("type"), "trim_after")) {
								return new TrimAfterConverter((String) converterData.get("after"));
							}
							if (TextUtils.equals((CharSequence) converterData.get("type"), "replace_regex")) {
								// Without a "group" field the whole match, group 0, is used; e.g.
								// an object with only type, regex and replace gives group 0.
								int group = 0;
								if (converterData.containsKey("group"))
									group = (int) converterData.get("group");
								return new TextReplaceRegexConverter((String) converterData.get("regex"), (String) converterData.get("replace"), group);
							}
							if (TextUtils.equals((CharSequence) converterData.get("type"), "replace_regex_multi")) {
								String regex = (String) converterData.get("regex");
								// Maps each pair's group number to its replacement text; a
								// repeated group keeps the last pair's text.
								Map<Integer, String> replacements = new HashMap<Integer, String>();
								for (Map<String, Object> pair : (ArrayList<Map<String, Object>>) converterData.get("pairs")) {
									replacements.put((Integer)pair.get("group"), (String)pair.get("replace"));
								}
								return new TextReplaceRegexMultiConverter(regex, replacements);
							}
							if (TextUtils.equals((CharSequence) converterData.get("type"), "summary_content")) {
								return new ReplaceWithSummaryContentConverter();
							}
							if (fallbackFactory != null) {
								return fallbackFactory.getConverter(context, providerData, converterData);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			ExceptionHandler.logException(e);
		}
		return null;
	}



}
