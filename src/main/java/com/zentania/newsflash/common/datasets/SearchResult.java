package com.zentania.newsflash.common.datasets;

/**
 * One hit of a channel search (RSS feed, Facebook page or group, Twitter user).
 */
public class SearchResult {
	/**
	 * The source id: a feed URL, a Facebook page/group id or a Twitter user id.
	 */
	public String url;
	/**
	 * Fields are public and filled in after construction; the constructor sets nothing.
	 */
	public String title;
	public String subtitle;
	public String imageUrl;
	/**
	 * 1 = page, 2 = group, 3 = user.
	 */
	public int subType;
	/**
	 * When the user liked or followed the source, in ms.
	 */
	public long time;
	public int providerIndex;

	public SearchResult() {}
}
