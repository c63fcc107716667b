package com.zentania.newsflash.common.converters;

import java.util.ArrayList;
import java.util.Map;

/**
 * Applies each {"before", "after"} pair as a literal replace, in list order.
 */
public class TextReplaceMultiConverter implements ITextConverter {
	private ArrayList<Map<String, Object>> pairs;

	TextReplaceMultiConverter(ArrayList<Map<String, Object>> pairs) {
		this.pairs = pairs;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		if (source == null) return null;
		for (Map<String, Object> pair : pairs) {
			// Each pair works on the previous pair's output. For example, "a"→"b" then "b"→"c"
			// turns "a" into "c". A missing before or after throws.
			source = source.replace((String) pair.get("before"), (String) pair.get("after"));
		}
		return source;
	}
}
