/*
 * Holds a slim reference to an article: its id, title, link, type and provider id. It serialises
 * to and from JSON in the same field layout as Article, with the provider id nested under
 * "provider". It is built either from a full Article through fromArticle or by parsing JSON
 * through fromJson.
 */
package com.zentania.newsflash.common.datasets;

import android.text.Html;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class ArticleLink {
	public String articleId;
	public String title;

	public String link;
	public int type;

	public String providerId;

	/**
	 * -1 marks a link whose type is not set; the map constructor instead leaves 0 when "type" is
	 * absent.
	 */
	public ArticleLink() {
		type = -1;
	}

	/**
	 * A missing "provider" object throws; the exception is logged and rethrown, and fromJson turns
	 * it into null.
	 */
	ArticleLink(Map<String, Object> data) {
		try {
			articleId = (String)data.get("id");
			link = (String) data.get("link");
			if (data.containsKey("title") && !TextUtils.isEmpty((String)data.get("title"))) {
				title = Html.fromHtml((String) data.get("title")).toString();
			}
			if (data.containsKey("type")) {
				type = (Integer) data.get("type");
			}
			Map providerData = (Map) data.get("provider");
			providerId = (String) providerData.get("id");
		} catch (Exception e) {
			log("JSON Parse Error: " + e);
			throw e;
		}

	}

	/**
	 * Returns null for null input or for any parse failure instead of throwing.
	 */
	public static ArticleLink fromJson(String json) {
		if (json != null) {
			try {
				Map articleData = JSON.std.mapFrom(json);
				return new ArticleLink(articleData);
			} catch (Exception e) {
				ExceptionHandler.logException(e, "Article", json);
			}
		}
		return null;
	}

	public static ArticleLink fromArticle(Article article) {
		ArticleLink articleLink = new ArticleLink();
		articleLink.articleId = article.articleId;
		articleLink.link = article.link;
		articleLink.title = article.title;
		articleLink.type = article.type;
		articleLink.providerId = article.providerId;
		return articleLink;
	}

	@Override
	public String toString() {
		try {
			ObjectComposer<JSONComposer<String>> json = JSON.std.composeString()
					.startObject()
					.put("id", articleId)
					.put("title", title)
					.put("link", link)
					.put("type", type)
					.startObjectField("provider")
					.put("id", providerId)
					.end();
			if (json != null)
				return json.end().finish();
		} catch (IOException e) {
			log("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return "";
	}

	/* Util
	 ********** ********** ********** ********** ********** ********** ********** ********** **********/
	private static void log(String msg) {
		Utils.logDebug(msg, "ArticleLink");
	}


}
