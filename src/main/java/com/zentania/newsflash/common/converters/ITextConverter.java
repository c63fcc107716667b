package com.zentania.newsflash.common.converters;

import java.util.Map;

/**
 * Rewrites one text value of a feed item (title, image URL or link). params is the feed item the
 * value came from.
 */
public interface ITextConverter {
	/**
	 * The converters here return null for a null source unless they replace it outright.
	 */
	String convert(String source, Map<String, Object> params);
}
