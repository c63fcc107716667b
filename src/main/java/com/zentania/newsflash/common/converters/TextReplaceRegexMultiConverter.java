package com.zentania.newsflash.common.converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For every match of regex, replaces the text of each listed capture group with its replacement.
 */
public class TextReplaceRegexMultiConverter implements ITextConverter {
	private Pattern pattern;
	private Map<Integer, String> replacements;

	TextReplaceRegexMultiConverter(String regex, Map<Integer, String> replacements) {
		this.pattern = Pattern.compile(regex);
		this.replacements = replacements;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		if (source == null) return null;
		StringBuilder sb = new StringBuilder(source);
		// Spans are replaced from the last one back, so earlier offsets stay valid.
		ArrayList<int[]> spans = new ArrayList<>();
		Matcher matcher = pattern.matcher(source);
		while (matcher.find()) {
			for (Integer group : replacements.keySet()) {
				// Group numbers above the pattern's count and groups that did not match are
				// skipped rather than throwing.
				if (group <= matcher.groupCount() && matcher.start(group) >= 0) {
					spans.add(new int[]{matcher.start(group), matcher.end(group), group});
				}
			}
		}
		Collections.sort(spans, new Comparator<int[]>() {
			@Override
			public int compare(int[] a, int[] b) {
				// Starts in descending order. A span at 10 is replaced before one at 2, so the
				// earlier offsets still point at the original text.
				return b[0] - a[0];
			}
		});
		for (int[] span : spans) {
			// The replacement is inserted literally.
			sb.replace(span[0], span[1], replacements.get(span[2]));
		}
		return sb.toString();
	}
}
