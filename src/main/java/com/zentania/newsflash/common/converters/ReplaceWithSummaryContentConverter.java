package com.zentania.newsflash.common.converters;

import com.zentania.newsflash.common.Utils;

import java.util.Map;

/**
 * Ignores the source and returns the feed item's summary content as plain text. Without a summary
 * the source is kept.
 */
public class ReplaceWithSummaryContentConverter implements ITextConverter {

	ReplaceWithSummaryContentConverter() {}

	@Override
	public String convert(String source, Map<String, Object> params) {
		// Only a map-valued "summary" with string "content" is used. Anything else keeps source.
		if (params != null && params.get("summary") instanceof Map) {
			Object content = ((Map) params.get("summary")).get("content");
			if (content instanceof String) {
				// The HTML becomes trimmed plain text, so an empty summary gives "" rather than
				// source.
				return Utils.fromHtml((String) content).trim();
			}
		}
		return source;
	}
}
