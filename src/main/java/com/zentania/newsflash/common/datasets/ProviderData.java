/*
 * Describes one news channel source, with its feed URL, names, category, locale and display
 * settings, and converts it to and from JSON with jackson-jr. fromJson picks TwitterProviderData
 * when "type" is 3, otherwise this class. The protected map constructor fills the fields, and
 * composeString writes them into an object left open for subclasses, which toString closes. Names
 * and categories may be plain strings or may be resolved lazily from Android string resources
 * through a Context, with the resolved text cached in the same field.
 */
package com.zentania.newsflash.common.datasets;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class ProviderData {

	public String providerId;
	private String name;
	private String selectionName;
	public String channelId;
	public String imageUrl;
	public String locale;
	public boolean isDefault;
	public String rssUrl;
	public String encoding;
	public boolean useCb;
	public boolean isCustom = false;
	public String location;

	/**
	 * Source kind: 3 selects TwitterProviderData in fromJson, and ReferrerData builds providers
	 * with 0, 2 and 3.
	 */
	public int type;
	public int subType;

	public String coverImageId;

	/**
	 * The tag arrays start as this shared zero-length array, so readers can loop over them without
	 * a null check; none of them is written to JSON.
	 */
	private static final String[] EMPTY_ARRAY = new String[0];

	public String[] tagsA = EMPTY_ARRAY;
	public String[] tagsB = EMPTY_ARRAY;
	public String[] tagsC = EMPTY_ARRAY;

	private String category;
	/**
	 * String resource id for the category, where 0 means none; it is used only while category is
	 * null.
	 */
	private int categoryResId;
	public Map<String, String> extras;

	public String label;

	/**
	 * Also not written to JSON: where the built-in channel is offered (countries, languages), the
	 * apps and web domain that enable it by default, and extra request headers for its feed.
	 */
	public String[] countries;
	public String[] languages;
	public String[] packageNames;
	public String domain;
	public Map<String, String> headers;

	public ProviderData() {}

	/**
	 * A missing "id", "rss_url" or "name" leaves the field null; any cast failure is logged and
	 * rethrown to fromJson, which returns null.
	 */
	protected ProviderData(Map<String, Object> data) {
		try {
			providerId = (String)data.get("id");
			rssUrl = (String)data.get("rss_url");
			name = (String) data.get("name");
			if (data.containsKey("selection_name")) {
				selectionName = (String) data.get("selection_name");
			}
			// An absent or empty channel_id falls back to the provider id.
			if (data.containsKey("channel_id") && !TextUtils.isEmpty((String)data.get("channel_id"))) {
				channelId = (String) data.get("channel_id");
			} else {
				channelId = providerId;
			}
			if (data.containsKey("image")) {
				imageUrl = (String)data.get("image");
			}
			if (data.containsKey("locale")) {
				locale = (String)data.get("locale");
			}
			if (data.containsKey("is_default")) {
				isDefault = (Boolean)data.get("is_default");
			}
			if (data.containsKey("encoding")) {
				encoding = (String)data.get("encoding");
			}
			if (data.containsKey("use_cb")) {
				useCb = (Boolean)data.get("use_cb");
			}
			if (data.containsKey("category")) {
				category = (String)data.get("category");
			}
			if (data.containsKey("is_custom")) {
				isCustom= (Boolean)data.get("is_custom");
			}
			if (data.containsKey("location")) {
				location= (String)data.get("location");
			}
			if (data.containsKey("type")) {
				type= (Integer)data.get("type");
			}
			if (data.containsKey("subType")) {
				subType= (Integer)data.get("subType");
			}
			if (data.containsKey("cover_image_id")) {
				coverImageId = (String)data.get("cover_image_id");
			}
		} catch (Exception e) {
			log("JSON Parse Error: " + e);
			throw e;
		}
	}

	public ProviderData setProviderName(String name) {
		this.name = name;
		return this;
	}

	public ProviderData setProviderSelectionName(String name) {
		this.selectionName = name;
		return this;
	}

	public String getProviderName() {
		// Without a Context no resource lookup happens, so this returns null when no name was set.
		return getProviderName(null);
	}

	public String getProviderSelectionName() {
		if (TextUtils.isEmpty(selectionName)) {
			// An empty selection name falls back to the name, but with no Context, so a name that
			// was never resolved stays null.
			return getProviderName(null);
		} else {
			return selectionName;
		}
	}

	/**
	 * Looks up the string resource named by channelId and caches it in name. For an unknown name
	 * getIdentifier returns 0, getString then throws NotFoundException, and null is returned
	 * without caching.
	 */
	public String getProviderName(Context context) {
		if (name == null && context != null) {
			try {
				name = context.getString(context.getResources().getIdentifier(channelId, "string", context.getPackageName()));
			} catch (Resources.NotFoundException e) {
				ExceptionHandler.logException(e, "Resource not found", providerId);
				return null;
			}
		}
		return name;
	}

	public ProviderData setCategory(String category) {
		this.category = category;
		return this;
	}

	public ProviderData setCategory(int categoryId) {
		this.categoryResId = categoryId;
		return this;
	}

	/**
	 * A category string, once set, wins over the resource id. The resolved text is cached, so
	 * later toString output includes it, although categoryResId itself is never serialised.
	 */
	public String getCategoryName(Context context) {
		if (category == null && categoryResId != 0) {
			try {
				category = context.getString(categoryResId);
			} catch (Resources.NotFoundException e) {
				ExceptionHandler.logException(e, "Resource not found", String.valueOf(categoryResId));
				return null;
			}
		}
		return category;
	}

	/**
	 * Leaves the outer object open: toString or a subclass must call end() before finish().
	 */
	protected ObjectComposer<JSONComposer<String>> composeString() {
		ObjectComposer<JSONComposer<String>> json = null;
		try {
			json = JSON.std.composeString().startObject()
					.put("id", providerId)
					.put("name", name)
					.put("selection_name", selectionName)
					.put("channel_id", channelId)
					.put("image", imageUrl)
					.put("locale", locale)
					.put("is_default", isDefault)
					.put("rss_url", rssUrl)
					.put("encoding", encoding)
					.put("use_cb", useCb)
					.put("category", category)
					.put("is_custom", isCustom)
					.put("location", location)
					.put("type", type)
					.put("subType", subType)
					.put("cover_image_id", coverImageId);
		} catch (IOException e) {
			log("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		try {
			ObjectComposer<JSONComposer<String>> json = composeString();
			if (json != null)
				return json.end().finish();
		} catch (IOException e) {
			log("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return "";
	}

	public static ProviderData fromJson(String json) {
		ProviderData providerData;
		try {
			Map providerDataMap = JSON.std.mapFrom(json);
			// A non-integer "type" throws here and yields null.
			if (providerDataMap.containsKey("type") && (Integer)providerDataMap.get("type") == 3) {
				providerData = new TwitterProviderData(providerDataMap);
			} else {
				providerData = new ProviderData(providerDataMap);
			}
		} catch (Exception e) {
			providerData = null;
			log("Invalid provider data - returning null");
			ExceptionHandler.logException(e, "ProviderData", json);
		}
		return providerData;
	}

	/* Util
	 ********** ********** ********** ********** ********** ********** ********** ********** **********/
	private static void log(String msg) {
		Utils.logDebug(msg, ProviderData.class.getSimpleName());
	}

}
