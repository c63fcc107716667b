package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentania.newsflash.common.asynctasks.RssTask;
import com.zentania.newsflash.common.datasets.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RssTaskTest {

	private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title><link>http://news.example/</link>"
			+ "<item><title>First &amp; newest</title><link> http://news.example/a1 </link>"
			+ "<description><![CDATA[<p>Body <img src=\"//img.example/a1.jpg\" width=\"600\"></p>]]></description>"
			+ "<pubDate>Sat, 12 Dec 2026 10:00:00 +0000</pubDate></item>"
			+ "<item><title>Second</title><guid>http://news.example/a2</guid><description>Text two</description>"
			+ "<media:thumbnail url=\"http://img.example/a2.jpg\" width=\"300\" height=\"200\"/>"
			+ "<pubDate>Fri, 11 Dec 2026 09:30:00 +0100</pubDate></item>"
			+ "</channel></rss>";

	private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title><link href=\"http://atom.example/\"/>"
			+ "<entry><title type=\"html\">Entry one</title><link rel=\"alternate\" href=\"http://atom.example/e1\"/>"
			+ "<id>tag:atom.example,2026:1</id><updated>2026-12-10T08:00:00Z</updated><published>2026-12-10T07:00:00Z</published>"
			+ "<summary>Summary one</summary></entry>"
			+ "<entry><title>Entry two</title><link href=\"http://atom.example/e2\"/><id>tag:atom.example,2026:2</id>"
			+ "<updated>2026-12-09T12:00:00.250+02:00</updated><content type=\"html\">&lt;b&gt;Two&lt;/b&gt;</content></entry>"
			+ "</feed>";

	@Test
	public void parsesRssAndAtomFeedsInOrderWithDates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try (LocalHttpServer server = new LocalHttpServer().serve("/rss", RSS).serve("/atom", ATOM)) {
			List<Article> rss = fetch(activity, server.url("/rss"));
			// RssTask hands the items back last first.
			assertEquals(2, rss.size());
			Article second = rss.get(0), first = rss.get(1);
			// The &amp; entity is decoded in the title.
			assertEquals("First & newest", first.title);
			// The spaces around the link are trimmed.
			assertEquals("http://news.example/a1", first.link);
			// Only the text of the CDATA markup is kept as content.
			assertTrue(first.content.startsWith("Body"));
			// The image comes from the img tag in the description, and its protocol-relative src
			// gains http:.
			assertEquals("http://img.example/a1.jpg", first.imageUrl);
			assertEquals(1797069600000L, first.publishDate);
			assertEquals("Second", second.title);
			// The second item has no link, so its guid stands in.
			assertEquals("http://news.example/a2", second.link);
			// Taken from media:thumbnail.
			assertEquals("http://img.example/a2.jpg", second.imageUrl);
			// This is 91,800,000 ms (25.5 h) before the first item, so the +0100 offset is
			// applied, not ignored.
			assertEquals(1796977800000L, second.publishDate);
			// The article id is the channel id, an underscore, then the MD5 of the link.
			assertEquals("p1_" + Utils.md5("http://news.example/a1"), first.articleId);
			assertEquals("p1", first.channel);
			assertEquals("Provider", first.providerName);

			List<Article> atom = fetch(activity, server.url("/atom"));
			assertEquals(2, atom.size());
			// Atom entries also come back last first.
			assertEquals("Entry two", atom.get(0).title);
			assertEquals("http://atom.example/e2", atom.get(0).link);
			// The content is entity-decoded, then stripped of tags.
			assertEquals("Two", atom.get(0).content);
			// Entry two has only updated. Its +02:00 offset is applied and the .250 fraction
			// dropped, since the value ends in 000.
			assertEquals(1796810400000L, atom.get(0).publishDate);
			assertEquals("Entry one", atom.get(1).title);
			assertEquals("http://atom.example/e1", atom.get(1).link);
			assertEquals("Summary one", atom.get(1).content);
			// This is 21 h after entry two, which matches the published time rather than the
			// updated one an hour later, so published wins.
			assertEquals(1796886000000L, atom.get(1).publishDate);
			assertTrue(atom.get(1).articleId.startsWith("p1_"));
		}
	}

	private static List<Article> fetch(Activity activity, String url) throws InterruptedException {
		AtomicReference<List<Article>> result = new AtomicReference<>();
		// run starts the fetch in the background. The listener fires on the main looper, which
		// await turns.
		new RssTask(activity, "p1", "Feed", "Provider", result::set).run(url);
		LocalHttpServer.await(() -> result.get() != null);
		return result.get();
	}
}
