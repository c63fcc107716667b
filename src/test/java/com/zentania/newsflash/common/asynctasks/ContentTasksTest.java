package com.zentania.newsflash.common.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.LocalHttpServer;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.converters.ITextConverter;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The feed, search, sharing and first-run tasks against a local server (as a proxy where the host is fixed). */
@RunWith(RobolectricTestRunner.class)
public class ContentTasksTest {

	private LocalHttpServer server;
	private Activity activity;
	private ApplicationContext context;

	@Before
	public void setUp() throws Exception {
		server = new LocalHttpServer();
		// The OkHttp client from Utils is shared process-wide, so every task in these tests
		// reaches the local server whatever its host. tearDown must put it back.
		Utils.getOkHttpClient().setProxy(server.proxy());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = ApplicationContext.get(activity);
	}

	@After
	public void tearDown() {
		// Reset before closing the server so later tests in the same process don't route to a dead
		// port.
		Utils.getOkHttpClient().setProxy(null);
		server.close();
	}

	@Test
	public void feedlyStreamBecomesArticles() throws Exception {
		server.serve("/v3/streams/contents", "{\"items\":["
				+ "{\"title\":\"One\",\"alternate\":[{\"href\":\"http://feed.example/1\",\"type\":\"text/html\"}],"
				+ "\"published\":1797069600000,\"crawled\":1797069700000,\"visual\":{\"url\":\"http://img.example/1.jpg\"}},"
				+ "{\"summary\":{\"content\":\"Two <img src='http://img.example/2.jpg'>\"},\"originId\":\"http://feed.example/2\"}]}");
		ProviderData provider = new ProviderData();
		// providerId and channelId both come from the feed URL, and the checks below expect both
		// on each article.
		provider.providerId = provider.channelId = FeedlyArticle.getIdByRss("http://feed.example/rss");
		provider.rssUrl = "http://feed.example/rss";

		AtomicReference<List<FeedlyArticle>> result = new AtomicReference<>();
		new FeedlyRssTask(provider, null, context, true, result::set).run(provider.rssUrl);
		LocalHttpServer.await(() -> result.get() != null);

		// Through the proxy the recorded URI is absolute, so the host the task targets is checked
		// along with count=30.
		assertTrue(server.requests.get(0).toString().startsWith("http://cloud.feedly.com/v3/streams/contents?count=30"));
		// streamId is the last parameter, formed as feed/ plus the RSS URL.
		assertTrue(server.requests.get(0).getQuery().endsWith("streamId=feed/http://feed.example/rss"));
		assertEquals(2, result.get().size());
		FeedlyArticle one = result.get().get(0), two = result.get().get(1);
		assertEquals("One", one.title);
		assertEquals("http://feed.example/1", one.link);
		assertEquals(provider.providerId + "_" + Utils.md5(one.link), one.articleId);
		assertEquals(provider.channelId, one.channel);
		assertEquals(1797069600000L, one.publishDate);
		assertEquals(1797069700000L, one.crawledTime);
		assertEquals("http://img.example/1.jpg", one.imageUrl);
		// Item two has no title, so it takes the summary text.
		assertTrue(two.title.startsWith("Two"));
		// With no alternate link, originId gives the link.
		assertEquals("http://feed.example/2", two.link);
		// The image is taken from the img tag inside the summary.
		assertEquals("http://img.example/2.jpg", two.imageUrl);
		// Item two has neither published nor crawled time, yet its sortTime must be lower.
		assertTrue(one.sortTime > two.sortTime);
	}

	@Test
	public void feedSearchResultsCarryFeedUrls() throws Exception {
		server.serve("/v3/search/feeds", "{\"results\":[{\"feedId\":\"feed/http://a.example/rss\",\"title\":\"A &amp; B\","
				+ "\"iconUrl\":\"http://img.example/a.png\"}]}");
		AtomicReference<List<SearchResult>> result = new AtomicReference<>();
		// Leading and trailing spaces are trimmed, and the inner one is encoded as +.
		new RssSearchTask(0, result::set).run(" news app ");
		LocalHttpServer.await(() -> result.get() != null);

		assertTrue(server.requests.get(0).getRawQuery().endsWith("query=news+app"));
		assertEquals(1, result.get().size());
		// The feed/ prefix of feedId is stripped to give the URL.
		assertEquals("http://a.example/rss", result.get().get(0).url);
		assertEquals("A & B", result.get().get(0).title);
		assertEquals("http://img.example/a.png", result.get().get(0).imageUrl);
	}

	@Test
	public void shortenerFallsBackToLongUrlWhenServiceFails() throws Exception {
		// Nothing is served, so the shortening service's request gets a 404 and the task must hand
		// back the long URL unchanged.
		AtomicReference<String> result = new AtomicReference<>();
		new UrlShortenerTask(activity, result::set).run("http://news.example/a?b=1");
		LocalHttpServer.await(() -> result.get() != null);
		assertEquals("http://news.example/a?b=1", result.get());
	}

	@Test
	public void imageShareSendsImageIntent() throws Exception {
		// A valid 4x4 PNG, so what the task downloads is a real image.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.serve("/img.png", png.toByteArray());

		// Robolectric has no media store: the first inserted image's stream goes to memory.
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
		// The text goes out as EXTRA_TEXT alongside the image stream.
		new ShareImageFromUrlTask(activity, null).run(server.url("/img.png"), "Look", activity);
		// The task ends by starting an activity, so that is what the loop waits for.
		LocalHttpServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("Look", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void firstRunSetsCountryFromIpLookup() throws Exception {
		// Served under /json/ for whatever host the proxied request names.
		server.serve("/json/", "{\"country_code\":\"US\"}");
		AtomicReference<String> country = new AtomicReference<>();
		AtomicReference<List<ProviderData>> enabled = new AtomicReference<>();
		QueryInitProvidersTask.IOnPostExecute listener = (countryCode, localChannels, enabledChannels) -> {
			country.set(countryCode);
			enabled.set(enabledChannels);
		};
		new QueryInitProvidersTask(context, listener).run();
		LocalHttpServer.await(() -> enabled.get() != null);

		// The recorded absolute URL pins both the lookup host and its path.
		assertEquals("http://freegeoip.net/json/", server.requests.get(0).toString());
		// The upper-case code from the reply is lowercased, both in the callback and in what Api
		// stores.
		assertEquals("us", country.get());
		assertEquals("us", Api.getInstance(context).getUserCountry());

		// A known place that no address matches leads to the same lookup. (Play services are missing
		// here, so the place is handed to the task as their connection would hand it.)
		country.set(null);
		enabled.set(null);
		new QueryInitProvidersTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Location(LocationManager.GPS_PROVIDER));
		LocalHttpServer.await(() -> enabled.get() != null);
		// The second task made its own lookup, giving two requests in all.
		assertEquals(2, server.requests.size());
		assertEquals("us", country.get());
	}

	@Test
	public void aTweetThatDoesNotConvertStillEndsTheFetch() throws Exception {
		server.serve("/1.1/statuses/user_timeline.json", "[{\"id_str\":\"1\",\"created_at\":\"yesterday\","
				+ "\"user\":{\"id\":12,\"name\":\"Harbour\",\"screen_name\":\"harbour\"}}]");
		// Points the Twitter client's base URL at the server root. The property is process-wide,
		// so the finally must clear it.
		System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, server.url(""));
		try {
			AtomicReference<List<TwitterArticle>> result = new AtomicReference<>();
			TwitterUtils.getInstance().getTweets("12", "Harbour", null, result::set, 10);
			LocalHttpServer.await(() -> result.get() != null);
			// This tweet doesn't convert (created_at is not a timestamp), yet the callback still
			// fires, with an empty list.
			assertTrue(result.get().isEmpty());
		} finally {
			System.clearProperty(TwitterApiClient.BASE_URL_PROPERTY);
		}
	}

	@Test
	public void trimAfterKeepsASourceWithoutItsMarker() throws Exception {
		// Built by reflection, with setAccessible letting a non-public constructor be called.
		Constructor<?> trimAfter = Class.forName("com.zentania.newsflash.common.converters.TrimAfterConverter").getDeclaredConstructor(String.class);
		trimAfter.setAccessible(true);
		ITextConverter converter = (ITextConverter) trimAfter.newInstance("?");
		// Everything after the marker is cut, but the marker itself stays.
		assertEquals("http://feed.example/1?", converter.convert("http://feed.example/1?utm=x", null));
		// A source without the marker comes back whole.
		assertEquals("http://feed.example/2", converter.convert("http://feed.example/2", null));
	}
}
