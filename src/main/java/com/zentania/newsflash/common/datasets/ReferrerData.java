/*
 * Carries install-referrer details under short keys: network (t), subtype (st), referrer id (rid),
 * page (p), medium (m) and provider name (n). It is read either from its own JSON through fromJson
 * or from a URL query string through fromReferrerQuery, and written back with toString.
 * getProviders turns the network and referrer id into custom ProviderData entries for Facebook,
 * Twitter or Feedly, or into a fixed sample pair.
 */
package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ReferrerData {

	/**
	 * Network tag: getProviders acts on "fb", "twitter", "feedly" and "multi", and "" means none.
	 */
	public String network;
	/**
	 * Kept as text; getProviders parses it into ProviderData.subType for Facebook.
	 */
	public String subType;
	public String referrerId;
	public String page;
	public String medium;
	public String providerName;

	public ReferrerData() {

	}

	/**
	 * Absent keys leave the fields null; a non-string value throws ClassCastException, which
	 * fromJson turns into null.
	 */
	private ReferrerData(Map data) {
		if (data.containsKey("t")) {
			network = (String)data.get("t");
		}
		if (data.containsKey("st")) {
			subType = (String)data.get("st");
		}
		if (data.containsKey("rid")) {
			referrerId = (String)data.get("rid");
		}
		if (data.containsKey("p")) {
			page = (String)data.get("p");
		}
		if (data.containsKey("m")) {
			medium = (String)data.get("m");
		}
		if (data.containsKey("n")) {
			providerName = (String)data.get("n");
		}
	}

	@Override
	public String toString() {
		String result = "";
		try {
			// Uses the same short keys the constructor reads; on a write failure the empty string
			// is returned.
			JSONComposer<String> json = JSON.std.composeString()
					.startObject()
					.put("t", network)
					.put("st", subType)
					.put("rid", referrerId)
					.put("p", page)
					.put("m", medium)
					.put("n", providerName)
					.end();
			result = json.finish();
		} catch (IOException e) {
			log("Error stringifying referrer data");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Any parse failure, such as malformed input, is logged and gives null.
	 */
	public static ReferrerData fromJson(String json) {
		ReferrerData result;
		try {
			Map referrerData = JSON.std.mapFrom(json);
			result = new ReferrerData(referrerData);
		} catch (Exception e) {
			result = null;
			log("Invalid referrer - returning null");
			ExceptionHandler.logException(e, "Referrer", json);
		}

		return result;
	}

	/**
	 * Never returns null: an empty or null referrer gives an object with all fields null, and a
	 * parse failure keeps whatever fields were set before it.
	 */
	public static ReferrerData fromReferrerQuery(String referrer) {
		ReferrerData result = new ReferrerData();
		if (!TextUtils.isEmpty(referrer)) {
			try {
				Map params = Utils.getHashMapFromQuery(referrer);
				if (params.containsKey("rid")) {
					result.referrerId = (String)params.get("rid");
				}
				if (params.containsKey("t")) {
					result.network = (String)params.get("t");
				} else {
					// Without "t", the network becomes "source_" plus utm_source; e.g.
					// utm_source=store gives "source_store". With neither key it is "", which
					// getProviders treats as no network.
					if (params.containsKey("utm_source"))
						result.network = "source_" + params.get("utm_source"); else
						result.network = "";
				}
				if (params.containsKey("st")) {
					result.subType = (String)params.get("st");
				}
				if (params.containsKey("m")) {
					result.medium = (String)params.get("m");
				}
				if (params.containsKey("p")) {
					result.page = (String)params.get("p");
				}
				if (params.containsKey("n")) {
					result.providerName = (String)params.get("n");
				}
			} catch (Exception e) {
				ExceptionHandler.logException(e, "referrer", referrer);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns an empty list unless network is not "" and referrerId is non-empty; an unknown or
	 * null network also yields an empty list.
	 */
	public ArrayList<ProviderData> getProviders(ApplicationContext context) {
		ArrayList<ProviderData> result = new ArrayList<ProviderData>();
		if (!TextUtils.equals(network, "") && !TextUtils.isEmpty(referrerId)) {
			if (TextUtils.equals(network, "fb")) {
				ProviderData providerData = new ProviderData();
				// Facebook providers are type 2; the referrer id doubles as the feed address in
				// rssUrl, and FBUtils derives the provider id from that id and subtype.
				providerData.type = 2;
				// A missing or non-numeric "st" is taken as a page (1), like the sample page below.
				providerData.subType = subType != null && subType.matches("\\d+") ? Integer.valueOf(subType) : 1;
				providerData.providerId = FBUtils.getInstance().getProviderId(referrerId, providerData.subType);
				providerData.channelId = providerData.providerId;
				providerData.setCategory(R.string.social);
				providerData.isCustom = true;
				providerData.rssUrl = referrerId;
				providerData.setProviderName(providerName);
				result.add(providerData);
			} else if (TextUtils.equals(network, "twitter")) {
				ProviderData providerData = new ProviderData();
				providerData.type = 3;
				// Twitter providers are type 3, the type that makes ProviderData.fromJson restore
				// them as TwitterProviderData.
				providerData.providerId = TwitterUtils.getInstance().getProviderId(referrerId);
				providerData.channelId = providerData.providerId;
				providerData.setCategory(R.string.social);
				providerData.isCustom = true;
				providerData.rssUrl = referrerId;
				providerData.setProviderName(providerName);
				result.add(providerData);
			} else if (TextUtils.equals(network, "feedly")) {
				ProviderData providerData = new ProviderData();
				providerData.type = 0;
				// A Feedly referrer id is treated as a feed URL: it becomes rssUrl, and the
				// provider id is derived from it.
				providerData.providerId = FeedlyArticle.getIdByRss(referrerId);
				providerData.rssUrl = referrerId;
				providerData.channelId = providerData.providerId;
				providerData.setCategory(R.string.additional_channels);
				providerData.isCustom = true;
				providerData.setProviderName(providerName);
				result.add(providerData);
			} else if (TextUtils.equals(network, "multi") && TextUtils.equals(referrerId, "100000000001")) {
				ProviderData providerData = new ProviderData();
				providerData.type = 2;
				providerData.subType = 1;
				providerData.providerId = FBUtils.getInstance().getProviderId("100000000001", providerData.subType);
				providerData.channelId = "100000000001";
				providerData.setCategory(R.string.social);
				providerData.isCustom = true;
				providerData.rssUrl = "100000000001";
				providerData.setProviderName("Sample Page");
				result.add(providerData);

				// A fresh object is needed because the first one is already in the list.
				providerData = new ProviderData();
				providerData.type = 0;
				providerData.providerId = "http://www.news.example/feed/";
				providerData.channelId = "http://www.news.example/feed/";
				providerData.setCategory(R.string.additional_channels);
				providerData.isCustom = true;
				providerData.rssUrl = "http://www.news.example/feed/";
				providerData.setProviderName("Sample News");
				result.add(providerData);
			}
		}
		return result;
	}

	/* Util
	 ********** ********** ********** ********** ********** ********** ********** ********** **********/
	private static void log(String msg) {
		Utils.logDebug(msg, "ReferrerData");
	}

}
