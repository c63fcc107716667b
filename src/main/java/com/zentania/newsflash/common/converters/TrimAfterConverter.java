package com.zentania.newsflash.common.converters;

import java.util.Map;

public class TrimAfterConverter implements ITextConverter {
	private String after;

	TrimAfterConverter(String after) {
		this.after = after;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		// Keeps the source up to and including the first match: "a-b-c" with "-" gives "a-".
		return source != null ? source.substring(0, source.indexOf(after) + after.length()) : null;
	}
}
