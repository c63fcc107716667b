/*
 * Extends Article with the fields of a Facebook post: post type, attachment details, profile
 * picture and image size. Its map constructor lets Article read the common keys, then reads the
 * fb-specific ones. toString appends those keys to the still-open object from
 * Article.composeString and closes it. getFriendlyTitle supplies the title that
 * Article.generateArticleLink puts in links.
 */
package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class FbArticle extends Article {

	public String postType;
	public String attachmentLink;
	public String attachmentTitle;
	public String attachmentText;
	public String profilePicUrl;
	public String attachmentSourceName;

	public int imageWidth;
	public int imageHeight;

	public int profileType;

	// Not part of JSON: the post's own Facebook link (getPostLink()).
	public String postLink;

	public FbArticle() {
		// Type 1 makes fromJson choose this class again when the JSON is read back, and lets
		// generateArticleLink cast to it.
		this.type = 1;
	}

	FbArticle(Map<String, Object> data) {
		super(data);
		// Set again after super, since Article's constructor copies whatever "type" the map holds.
		this.type = 1;
		// Unlike the optional keys below, these two are read unconditionally and become null when
		// absent.
		postType = (String) data.get("fbPostType");
		attachmentLink = (String) data.get("attachmentLink");

		if (data.containsKey("fbAttachmentTitle")) {
			attachmentTitle = (String) data.get("fbAttachmentTitle");
		}
		if (data.containsKey("fbAttachmentTxt")) {
			attachmentText = (String) data.get("fbAttachmentTxt");
		}
		if (data.containsKey("fbProfilePic")) {
			profilePicUrl = (String) data.get("fbProfilePic");
		}
		if (data.containsKey("fbAttachmentSourceName")) {
			attachmentSourceName = (String) data.get("fbAttachmentSourceName");
		}
		if (data.containsKey("imageWidth")) {
			imageWidth = (Integer) data.get("imageWidth");
		}
		if (data.containsKey("imageHeight")) {
			imageHeight = (Integer) data.get("imageHeight");
		}
		if (data.containsKey("fbProfileType")) {
			profileType = (Integer) data.get("fbProfileType");
		}
	}

	@Override
	public String toString() {
		String result = "";
		try {
			ObjectComposer<JSONComposer<String>> json = composeString();
			// json still has the outer object open, so the extra fields land beside Article's
			// fields; end() then closes it.
			if (json != null)
				result = json.put("fbPostType", postType)
					.put("attachmentLink", attachmentLink)
					.put("fbAttachmentTitle", attachmentTitle)
					.put("fbAttachmentTxt", attachmentText)
					.put("fbProfilePic", profilePicUrl)
					.put("fbAttachmentSourceName", attachmentSourceName)
					.put("imageWidth", imageWidth)
					.put("imageHeight", imageHeight)
					.put("fbProfileType", profileType)
					.end().finish();
		} catch (IOException e) {
			log("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return result;
	}

	public String getPostLink() {
		return "https://www.facebook.com/" + articleId;
	}

	/**
	 * Falls back from attachment title to post title to provider name, skipping null or empty
	 * values; e.g. an empty attachment title and the title "Hi" give "Hi".
	 */
	public String getFriendlyTitle() {
		return !TextUtils.isEmpty(attachmentTitle) ? attachmentTitle :
				!TextUtils.isEmpty(title) ? title : providerName;
	}

	/* Util
	 ********** ********** ********** ********** ********** ********** ********** ********** **********/
	private static void log(String msg) {
		Utils.logDebug(msg, "FbArticle");
	}


}
