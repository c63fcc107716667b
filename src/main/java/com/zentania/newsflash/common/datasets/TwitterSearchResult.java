package com.zentania.newsflash.common.datasets;

/**
 * A Twitter user found by search or lookup; url holds the numeric user id.
 */
public class TwitterSearchResult extends SearchResult {
	/**
	 * The name without the leading "@"; handle is this with "@" added.
	 */
	public String screenName;
	/**
	 * screenName with "@" in front.
	 */
	public String handle;

	public TwitterSearchResult() {}
}
