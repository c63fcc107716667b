package com.zentania.newsflash.common.converters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For every match of regex, replaces the text of the given capture group (0 = the whole match)
 * with replace. A group that took no part in a match is left as it is.
 */
public class TextReplaceRegexConverter implements ITextConverter {
	private Pattern pattern;
	private String replace;
	private int group;

	TextReplaceRegexConverter(String regex, String replace, int group) {
		this.pattern = Pattern.compile(regex);
		this.replace = replace;
		this.group = group;
	}

	@Override
	public String convert(String source, Map<String, Object> params) {
		if (source == null) return null;
		Matcher matcher = pattern.matcher(source);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			// Skips matches in which the group took no part. A group number above the pattern's
			// count throws.
			if (matcher.start(group) < 0) continue;
			// Copies the text up to the group, then the replacement taken literally, with no $
			// references. For example, "id=(\d+)", group 1, "0" turns "id=42" into "id=0".
			sb.append(source, last, matcher.start(group)).append(replace);
			last = matcher.end(group);
		}
		// Adds the text after the last replaced group.
		return sb.append(source.substring(last)).toString();
	}
}
