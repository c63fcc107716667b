package com.zentania.newsflash.common.filters;

import java.util.Map;

/**
 * Decides whether a feed item is kept: true keeps it. text is the item's unconverted link and
 * params the feed item itself.
 */
public interface ITextFilter {
	/**
	 * Returning false drops the item; params lets a filter look past the link.
	 */
	boolean filter(String text, Map<String, Object> params);
}
