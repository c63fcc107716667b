/*
 * Holds one feed article and converts it to and from JSON with jackson-jr. fromJson parses the
 * text into a map and picks the class by the "type" number: 1 gives FbArticle, 2 gives
 * TwitterArticle, anything else gives Article. Each of these map constructors fills the shared
 * fields here. composeString writes those fields but leaves the outer object open, so subclasses
 * can append their own fields before toString closes it. generateArticleLink reduces an article to
 * its ArticleLink form.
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

public class Article {
	public String articleId;
	public long publishDate;
	public String title;
	public String content;
	public String imageUrl;

	public String link;
	public String channel;
	public long arrivalDate = 0;

	public String providerId;
	public String providerName;

	public boolean isTest = false;
	public boolean isFlagged = false;
	public boolean isRead;
	public boolean isPush;
	public boolean isVideo;

	/**
	 * Subclass tag, 1 for FbArticle and 2 for TwitterArticle; fromJson and generateArticleLink
	 * branch on it.
	 */
	public int type = 0;

	// Not part of JSON
	public String rawText;

	public Article() {}

	/**
	 * Requires "id" and a numeric "date", and non-test articles also need a "provider" object;
	 * otherwise the exception is logged and rethrown, and fromJson turns it into null. Optional
	 * keys keep their defaults when absent.
	 */
	Article(Map<String, Object> data) {
		try {
			articleId = (String)data.get("id");
			publishDate = (Long)data.get("date");
			if (data.containsKey("title") && !TextUtils.isEmpty((String)data.get("title"))) {
				// Titles arrive HTML-encoded; e.g. "A &amp; B" is stored as "A & B".
				title = Html.fromHtml((String) data.get("title")).toString();
			}
			if (data.containsKey("content")) {
				content = (String)data.get("content");
			}
			if (data.containsKey("arrival_date")) {
				arrivalDate = (Long) data.get("arrival_date");
			} else {
				// An article without an arrival time is stamped as arriving now, at parse time.
				arrivalDate = System.currentTimeMillis();
			}
			if (data.containsKey("test")) {
				isTest = (Boolean) data.get("test");
			}
			if (data.containsKey("read")) {
				isRead = (Boolean) data.get("read");
			}
			if (data.containsKey("imgUrl")) {
				imageUrl = (String)data.get("imgUrl");
			}
			if (data.containsKey("push")) {
				isPush = (Boolean) data.get("push");
			}
			if (data.containsKey("type")) {
				type = (Integer) data.get("type");
			}
			if (data.containsKey("is_video")) {
				isVideo = (Boolean) data.get("is_video");
			}
			if (!isTest) {
				link = (String) data.get("link");
				Map providerData = (Map) data.get("provider");
				providerId = (String) providerData.get("id");
				providerName = (String) providerData.get("name");
				if (data.containsKey("channel")) {
					channel = (String)data.get("channel");
				} else {
					// Without an explicit channel, the provider id serves as the channel.
					channel = providerId;
				}
			}
		} catch (Exception e) {
			log("JSON Parse Error: " + e);
			throw e;
		}
	}

	/**
	 * end() closes the provider object but not the outer object, so callers must call end() once
	 * more before finish().
	 */
	protected ObjectComposer<JSONComposer<String>> composeString() {
		ObjectComposer<JSONComposer<String>> json = null;
		try {
				json = JSON.std.composeString()
					.startObject()
					.put("id", articleId)
					.put("date", publishDate)
					.put("title", title)
					.put("content", content)
					.put("link", link)
					.put("imgUrl", imageUrl)
					.put("arrival_date", arrivalDate)
					.put("test", isTest)
					.put("read", isRead)
					.put("push", isPush)
					.put("channel", channel)
					.put("type", type)
					.put("is_video", isVideo)
					.startObjectField("provider")
					.put("id", providerId)
					.put("name", providerName)
					.end();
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

	public static Article fromJson(String json) {
		Article article;
		try {
			Map articleData = JSON.std.mapFrom(json);
			// The type is checked before construction so that the subclass constructor can read
			// its extra keys; a non-integer type throws and gives null.
			if (articleData.containsKey("type") && (Integer)articleData.get("type") == 1) {
				article = new FbArticle(articleData);
			} else if (articleData.containsKey("type") && (Integer)articleData.get("type") == 2) {
				article = new TwitterArticle(articleData);
			} else {
				article = new Article(articleData);
			}
		} catch (Exception e) {
			article = null;
			log("Invalid article - returning null");
			ExceptionHandler.logException(e, "Article", json);
		}
		return article;
	}


	public ArticleLink generateArticleLink() {
	    ArticleLink articleLink = ArticleLink.fromArticle(this);
		// Relies on type 1 being set only on FbArticle instances, as fromJson and the FbArticle
		// constructors do; the friendly title replaces the plain title.
		if (this.type == 1) {
			articleLink.title = ((FbArticle)this).getFriendlyTitle();
		}
		return articleLink;
	}

	/* Util
	 ********** ********** ********** ********** ********** ********** ********** ********** **********/
	private static void log(String msg) {
		Utils.logDebug(msg, Article.class.getSimpleName());
	}


}
