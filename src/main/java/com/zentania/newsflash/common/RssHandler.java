package com.zentania.newsflash.common;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SAX handler for RSS 2.0, RSS 1.0 (RDF) and Atom feeds. Each item or entry becomes an Article, in
 * document order. Elements are matched on the qName, since the parser is not namespace aware.
 */
public class RssHandler extends DefaultHandler {

	/**
	 * Dates up to 2 hours ahead are kept. Later ones become now in parseDate.
	 */
	private static final long MAX_FUTURE_TIME = DateUtils.HOUR_IN_MILLIS * 2;

	private final String providerId;
	private final String feedTitle;
	private final String providerName;
	private final ArrayList<Article> articles = new ArrayList<>();

	/**
	 * Cleared at every start tag, so an element that ends gets only the text after its last
	 * child's start.
	 */
	private final StringBuffer sb = new StringBuffer();
	// The item being read; null outside items, so channel and feed elements are ignored.
	private Article article;
	private String description;
	private String contentHtml;
	private String guidLink;
	private boolean guidIsPermaLink;
	private String mediaImageUrl;
	private boolean hasPublishDate;

	public RssHandler(String providerId, String feedTitle, String providerName) {
		this.providerId = providerId;
		this.feedTitle = feedTitle;
		this.providerName = providerName;
	}

	/**
	 * Never null: an ArrayList, in document order.
	 */
	public List<Article> getArticleList() {
		return articles;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// name drops the prefix; checks that depend on the prefix use qName.
		String name = stripPrefix(qName);
		sb.setLength(0);

		// guidIsPermaLink is not reset here. It is set again when each guid starts.
		if (name.equals("item") || name.equals("entry")) {
			article = new Article();
			description = null;
			contentHtml = null;
			guidLink = null;
			mediaImageUrl = null;
			hasPublishDate = false;
			return;
		}
		if (article == null) {
			return;
		}

		if (name.equals("link") && attributes.getValue("href") != null) {
			// Atom: the link is an attribute; the first alternate (or rel-less) link wins.
			String rel = attributes.getValue("rel");
			if (TextUtils.isEmpty(article.link) && (rel == null || rel.equals("alternate"))) {
				article.link = attributes.getValue("href").trim();
			}
		} else if (qName.equals("guid")) {
			// A missing isPermaLink counts as true; only "false" turns it off.
			guidIsPermaLink = !"false".equals(attributes.getValue("isPermaLink"));
		} else if (name.equals("enclosure")) {
			String url = attributes.getValue("url");
			String type = attributes.getValue("type");
			// The first enclosure marked as an image, or with an image url, wins.
			if (mediaImageUrl == null && url != null && ((type != null && type.contains("image")) || Utils.isImageUrl(url))) {
				mediaImageUrl = url;
			}
		} else if (qName.equals("media:content") || qName.equals("media:thumbnail")) {
			String url = attributes.getValue("url");
			int width = parseSize(attributes.getValue("width"));
			int height = parseSize(attributes.getValue("height"));
			// Same rule as Feedly thumbnails: larger than 100 px, or no size given.
			if (mediaImageUrl == null && url != null && (width > 100 || height > 100 || (width < 0 && height < 0))) {
				mediaImageUrl = url;
			}
		}

		// Every start tag inside an item also goes to the provider hook, after the built-in
		// handling.
		ProviderUtils.extractRssAttribute(feedTitle, providerId, article, name, qName, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// End tags outside an item are ignored.
		if (article == null) {
			return;
		}
		String name = stripPrefix(qName);

		if (name.equals("item") || name.equals("entry")) {
			finishArticle();
			article = null;
			return;
		}

		String text = sb.toString().trim();

		// Matched on the full qName, so a prefixed title such as media:title is not taken here.
		if (qName.equals("title")) {
			ProviderUtils.extractTitle(feedTitle, providerId, article, new StringBuffer(text));
			if (article.title != null) {
				article.title = Utils.fromHtml(article.title).trim();
			}
		} else if (qName.equals("link")) {
			// An Atom link has no text; its href was taken in startElement.
			if (!text.isEmpty()) {
				ProviderUtils.extractLink(feedTitle, providerId, article, new StringBuffer(text));
			}
		} else if (qName.equals("guid") || qName.equals("id")) {
			// An Atom id always counts as a permalink, but it is kept only if it looks like a url.
			if (qName.equals("id")) guidIsPermaLink = true;
			if (guidIsPermaLink && Utils.isUrl(text)) {
				guidLink = text;
			}
		} else if (qName.equals("description") || qName.equals("summary")) {
			description = text;
		} else if (qName.equals("content:encoded") || qName.equals("content")) {
			contentHtml = text;
		} else if (qName.equals("pubDate") || qName.equals("dc:date") || qName.equals("published")
				|| (qName.equals("updated") && !hasPublishDate)) {
			article.publishDate = parseDate(text);
			hasPublishDate = true;
		}

		ProviderUtils.extractRssElement(feedTitle, providerId, article, name, qName, sb);
	}

	private void finishArticle() {
		// The guid or id is used only when the item has no link.
		if (TextUtils.isEmpty(article.link) && guidLink != null) {
			article.link = guidLink;
		}

		// description wins over full content when both are present.
		String html = description != null ? description : contentHtml;
		if (html != null) {
			article.content = Utils.fromHtml(html).trim();
		}
		// An item with neither a title nor content is dropped.
		if (TextUtils.isEmpty(article.title) && TextUtils.isEmpty(article.content)) {
			return;
		}

		// Image order: set by the provider hooks, then media or enclosure, then the first image in
		// the description, then in the content.
		if (article.imageUrl == null) {
			article.imageUrl = mediaImageUrl;
		}
		if (article.imageUrl == null) {
			article.imageUrl = RssUtils.extractImageFromDescription(description, true, false);
		}
		if (article.imageUrl == null) {
			article.imageUrl = RssUtils.extractImageFromDescription(contentHtml, true, false);
		}

		// An item without any date gets the parse time.
		if (!hasPublishDate) {
			article.publishDate = System.currentTimeMillis();
		}

		article.type = 0;
		article.providerId = providerId;
		article.providerName = providerName;
		ProviderData providerData = Providers.providersByKey.get(providerId);
		article.channel = providerData != null ? providerData.channelId : providerId;
		article.arrivalDate = System.currentTimeMillis();
		// The provider id plus the md5 of the link, else of the title, else of the content. The
		// same link gives the same id on every fetch.
		article.articleId = providerId + "_" + Utils.md5(!TextUtils.isEmpty(article.link) ? article.link :
				!TextUtils.isEmpty(article.title) ? article.title : article.content);

		if (!TextUtils.isEmpty(article.link) && (article.link.contains("https://www.youtube.com") ||
				article.link.startsWith("https://vine.co/v/") || article.link.contains("amp.twimg.com/v/"))) {
			article.isVideo = true;
		}

		articles.add(article);
	}

	/**
	 * The provider's date format (RFC 822 by default) first, then ISO 8601 as Atom uses. A date
	 * that does not parse, or lies more than two hours ahead, becomes now.
	 */
	private long parseDate(String text) {
		Date date = null;
		// The format can depend on both the provider and the article link.
		SimpleDateFormat df = new Providers().getDateFormat(providerId, article.link);
		// The format is shared by feeds parsed in parallel.
		synchronized (df) {
			try {
				date = df.parse(text);
			} catch (ParseException e) {
				// try ISO 8601
			}
		}
		if (date == null) {
			// Drops fractional seconds, turns Z into +0000 and removes the colon in the offset
			// (+02:00 becomes +0200), so that Z in the pattern can parse it.
			String iso = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
					.replaceFirst("Z$", "+0000")
					.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
			try {
				date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(iso);
			} catch (ParseException e) {
				logDebug("Unparsable date " + text);
			}
		}

		long now = System.currentTimeMillis();
		// Unparsable dates, and dates more than MAX_FUTURE_TIME ahead, become now.
		if (date == null || date.getTime() > now + MAX_FUTURE_TIME) {
			return now;
		}
		return date.getTime();
	}

	private static String stripPrefix(String qName) {
		int colon = qName.indexOf(':');
		// "dc:date" becomes "date"; a name without a colon is returned unchanged.
		return colon >= 0 ? qName.substring(colon + 1) : qName;
	}

	private static int parseSize(String value) {
		try {
			// -1 stands for missing or not a number.
			return value != null ? Integer.parseInt(value.trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void logDebug(String message) {
		Utils.logDebug(message, RssHandler.class.getSimpleName());
	}
}
