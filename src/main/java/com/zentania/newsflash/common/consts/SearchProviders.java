package com.zentania.newsflash.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The feed search services RssSearchTask can ask, by index. The encoded query is appended to
 * searchUrl. Index 0 is Feedly's feed search, the only one RssSearchTask parses.
 */
public class SearchProviders {

	public static class SearchProvider {
		public final String name;
		public final String searchUrl;

		public SearchProvider(String name, String searchUrl) {
			this.name = name;
			this.searchUrl = searchUrl;
		}
	}

	/**
	 * Unmodifiable. Callers pick by position, so reordering changes what an index means. Queries
	 * must be URL-encoded, since they follow "query=".
	 */
	public static final List<SearchProvider> providers = Collections.unmodifiableList(Arrays.asList(
			new SearchProvider("Feedly", "http://cloud.feedly.com/v3/search/feeds?count=20&query=")
	));
}
