package com.zentania.newsflash.common.converters;

import java.util.Map;

public class TrimAfterConverter implements ITextConverter {
	private String after;

	TrimAfterConverter(String after) {
		this.after = after;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		// Keeps the source up to and including the first match: "a-b-c" with "-" gives "a-". A
		// source without the marker is kept whole.
		return source != null && source.contains(after) ? source.substring(0, source.indexOf(after) + after.length()) : source;
	}
}
