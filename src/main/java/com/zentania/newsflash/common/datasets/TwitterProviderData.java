/*
 * Adds a screen name to ProviderData under the snake_case key screen_name, used both when reading
 * the map and when writing toString, so the output carries the key the map constructor reads.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class TwitterProviderData extends ProviderData{

	public String screenName;

	public TwitterProviderData() {}

	public TwitterProviderData(Map<String, Object> m){
		super(m);
		if(m.containsKey("screen_name"))
			screenName = (String)m.get("screen_name");
	}	

	/**
	 * @return The JSON object as string, or blank string on failure.
	 */
	@Override
	public String toString(){
		try {
			ObjectComposer<JSONComposer<String>> c = composeString();
			// Returns an empty string, with nothing logged, when the parent gives no composer.
			if(c != null)
					return c.put("screen_name", screenName).end().finish();
		} catch(IOException e) {
			TwitterProviderData.d("JSON Stringify Error: " + e);
			e.printStackTrace();
		}
		return "";
	}
	
    private static void d(String s) {
        Utils.d(s, TwitterProviderData.class.getSimpleName());
    }

}
