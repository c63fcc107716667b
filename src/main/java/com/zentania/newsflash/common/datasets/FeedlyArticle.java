package com.zentania.newsflash.common.datasets;

/**
 * Article read from a Feedly stream. The extra fields are not part of the JSON.
 */
public class FeedlyArticle extends Article {

	/**
	 * Feedly's "crawled" time in ms; the newest one bounds the next fetch.
	 */
	public long crawledTime;
	public boolean hideRead;
	/**
	 * Rises from the last item of a page to the first, so sorting by it keeps the feed's order.
	 */
	public long sortTime;

	public FeedlyArticle() {}

	/**
	 * The provider id of an RSS source: the decimal hashCode of its feed URL, as everywhere else
	 * RSS provider ids are made.
	 */
	public static String getIdByRss(String rssUrl) {
		// hashCode is often negative, so the id may start with '-'. The same URL always gives the
		// same id.
		return String.valueOf(rssUrl.hashCode());
	}
}
