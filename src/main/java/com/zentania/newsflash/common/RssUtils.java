package com.zentania.newsflash.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for feed item HTML.
 */
public final class RssUtils {

	/**
	 * Matches a whole img tag up to its first '>', so a '>' inside an attribute value ends the tag
	 * early.
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * The three alternatives are double-quoted, single-quoted and unquoted values. Exactly one of
	 * groups 1 to 3 is set on a match.
	 */
	private static final Pattern SRC_ATTR = Pattern.compile("\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);
	private static final Pattern SIZE_ATTR = Pattern.compile("\\b(?:width|height)\\s*=\\s*[\"']?(\\d+)", Pattern.CASE_INSENSITIVE);

	private RssUtils() {}

	/**
	 * Returns the first usable &lt;img&gt; source in html, or null if there is none.
	 * skipSmall leaves out images with a width or height of 100 px or less and tracking pixels;
	 * imageFilesOnly accepts only URLs that look like image files.
	 */
	public static String extractImageFromDescription(String html, boolean skipSmall, boolean imageFilesOnly) {
		if (html == null) {
			return null;
		}

		Matcher imgMatcher = IMG_TAG.matcher(html);
		while (imgMatcher.find()) {
			String tag = imgMatcher.group();
			Matcher srcMatcher = SRC_ATTR.matcher(tag);
			if (!srcMatcher.find()) {
				continue;
			}
			String src = srcMatcher.group(1) != null ? srcMatcher.group(1) : srcMatcher.group(2) != null ? srcMatcher.group(2) : srcMatcher.group(3);
			// Feed HTML often encodes '&' in query strings as "&amp;". Decoding it gives the URL
			// that was actually meant.
			src = src.trim().replace("&amp;", "&");
			// A scheme-relative source such as "//host/a.png" becomes absolute.
			if (src.startsWith("//")) {
				src = "http:" + src;
			}
			// Inline data URIs are never returned.
			if (src.startsWith("data:")) {
				continue;
			}

			if (skipSmall) {
				boolean small = false;
				Matcher sizeMatcher = SIZE_ATTR.matcher(tag);
				// Every width and height attribute is checked, and either one at 100 or less marks
				// the image small. For example, width="600" height="80" is small.
				while (sizeMatcher.find()) {
					try {
						// Only a digit run too long for an int fails here.
						if (Integer.parseInt(sizeMatcher.group(1)) <= 100) small = true;
					} catch (NumberFormatException e) {
						// not a size
					}
				}
				String lower = src.toLowerCase();
				if (small || lower.contains("1x1") || lower.contains("pixel") || lower.contains("doubleclick")
						|| (lower.contains("feedburner") && lower.contains("~r"))) {
					continue;
				}
			}

			if (imageFilesOnly && !Utils.isImageUrl(src)) {
				continue;
			}

			if (Utils.isUrl(src)) {
				return src;
			}
		}

		return null;
	}
}
