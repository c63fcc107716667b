package com.zentania.newsflash.common.converters;

import java.util.Map;

/**
 * Replaces every occurrence of before with after, literally.
 */
public class TextReplaceConverter implements ITextConverter {
	private String before;
	private String after;

	TextReplaceConverter(String before, String after) {
		this.before = before;
		this.after = after;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		// Literal, so regex characters in before need no escaping. A null source stays null.
		return source != null ? source.replace(before, after) : null;
	}
}
