/*
 * Holds one tweet-based article on top of Article: the map constructor copies each recognised key
 * into a field, and toString writes those same keys into the JSON object that the parent's
 * composeString has started. getPlaceholder picks a drawable from the inherited imageUrl, and d
 * logs under this class's name.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.R;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class TwitterArticle extends Article{

	public String tweetType;
	public String profilePic;
	public int imageWidth;
	public int imageHeight;
	public String screenName;
	public String attachmentLink;
	public String twitterId;
	public boolean usePlaceholder;
	public String text;
	public String summary;

	/**
	 * Both constructors set the inherited type tag to 2, so an empty instance and one read from a
	 * map carry the same tag.
	 */
	public TwitterArticle(){
		type = 2;
	}

	TwitterArticle(Map<String, Object> m){
		super(m);
		type = 2;

		if(m.containsKey("tweetType"))
			tweetType = (String)m.get("tweetType");

		if(m.containsKey("profilePic"))
			profilePic = (String)m.get("profilePic");

		// A present key must map to a non-null Integer, because another number type fails the cast
		// and a null value fails unboxing. Absent keys leave the field at 0.
		if(m.containsKey("imageWidth"))
			imageWidth = (Integer)m.get("imageWidth");

		if(m.containsKey("imageHeight"))
			imageHeight = (Integer)m.get("imageHeight");

		if(m.containsKey("screenName"))
			screenName = (String)m.get("screenName");

		if(m.containsKey("attachmentLink"))
			attachmentLink = (String)m.get("attachmentLink");

		if(m.containsKey("twitterId"))
			twitterId = (String)m.get("twitterId");

		if(m.containsKey("usePlaceholder"))
			usePlaceholder = (Boolean)m.get("usePlaceholder");
	}	

	/**
	 * @return The JSON object as string, or blank string on failure.
	 */
	@Override
	public String toString(){
		try {
			ObjectComposer<JSONComposer<String>> c = composeString();
				// If the parent gives no composer, the fields are skipped and the method returns
				// the empty string without logging.
				if(c != null)
					return c.put("tweetType", tweetType)
							.put("profilePic", profilePic)
							.put("imageWidth", imageWidth)
							.put("imageHeight", imageHeight)
							.put("screenName", screenName)
							.put("attachmentLink", attachmentLink)
							.put("twitterId", twitterId)
							.put("usePlaceholder", usePlaceholder)
							.end().finish();
		} catch(IOException e) {
			TwitterArticle.d("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return "";
	}

	public int getPlaceholder() {
		// A null imageUrl, or one without the checked prefix, gets the twitter drawable.
		if(imageUrl != null && imageUrl.startsWith("https://vine.co/v/"))
			return R.drawable.vine;
		else
			return R.drawable.twitter;
	}
	
    private static void d(String s) {
        Utils.d(s, TwitterArticle.class.getSimpleName());
    }
}
