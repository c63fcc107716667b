package com.zentania.newsflash.common.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.UserSettings;
import com.facebook.GraphRequest;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.LocalHttpServer;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FBUtilsTest {

	/**
	 * One post from the page whose id fills %s; its id becomes "<page>_1" and its time is fixed
	 * for the date check below.
	 */
	private static final String POST = "{\"id\":\"%s_1\",\"created_time\":\"2026-12-12T10:00:00+0000\",\"type\":\"link\","
			+ "\"message\":\"Hello\",\"link\":\"http://news.example/x\",\"caption\":\"news.example\",\"description\":\"About x\","
			+ "\"from\":{\"name\":\"Page\",\"picture\":{\"data\":{\"url\":\"http://img.example/p.png\"}}}}";

	private LocalHttpServer server;
	private Activity activity;
	private ApplicationContext context;

	@Before
	public void setUp() throws Exception {
		server = new LocalHttpServer();
		// Every Graph request of the test goes to this server.
		System.setProperty(GraphRequest.BASE_URL_PROPERTY, server.url(""));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = ApplicationContext.get(activity);
		AtomicBoolean loggedIn = new AtomicBoolean();
		// The login completes asynchronously; setUp waits until the listener fires.
		FBUtils.getInstance().login(activity, Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
			@Override
			public void onLogin(Set<String> deniedPermissions) {
				loggedIn.set(true);
			}
		});
		LocalHttpServer.await(loggedIn::get);
	}

	@After
	public void tearDown() {
		System.clearProperty(GraphRequest.BASE_URL_PROPERTY);
		// Logging out keeps the next test from starting with this test's session.
		FBUtils.getInstance().logout();
		server.close();
	}

	@Test
	public void theFacebookProfileGoesToAdTargeting() throws Exception {
		server.serve("/me", "{\"id\":\"42\",\"gender\":\"female\",\"age_range\":{\"min\":18,\"max\":20}}");
		Api api = Api.getInstance(context);
		// Asks for the profile to be fetched; the flag is cleared once it has been.
		api.setShouldFetchFbPersonalData(true);

		SharedAppUtils.get().setUserData(context);
		// The flag turning false marks the fetch as done.
		LocalHttpServer.await(() -> !api.getShouldFetchFbPersonalData());
		UserSettings settings = Appodeal.getUserSettings(context);
		assertEquals(UserSettings.Gender.FEMALE, settings.getGender());
		assertEquals("42", settings.getFacebookId());
		// Only an exact age range gives an age.
		assertEquals(0, settings.getAge());
	}

	@Test
	public void findsPagesAndLoadsPagePosts() throws Exception {
		server.serve("/search", "{\"data\":[{\"id\":\"111\",\"name\":\"News Page\",\"picture\":{\"data\":{\"url\":\"http://img.example/111.png\"}}}]}");
		server.serve("/111", "{\"posts\":{\"data\":[" + String.format(POST, "111") + "]}}");

		AtomicReference<List<SearchResult>> pages = new AtomicReference<>();
		FBUtils.getInstance().searchPages(context, "news", pages::set, 10);
		LocalHttpServer.await(() -> pages.get() != null);
		assertEquals(1, pages.get().size());
		SearchResult page = pages.get().get(0);
		assertEquals("111", page.url);
		assertEquals("News Page", page.title);
		assertEquals(1, page.subType);
		assertEquals("http://img.example/111.png", page.imageUrl);
		// The search must ask Graph for pages only.
		assertTrue(server.requests.get(0).getQuery().contains("type=page"));

		AtomicReference<List<FbArticle>> posts = new AtomicReference<>();
		FBUtils.getInstance().getPosts(context, page.url, page.title, 0, posts::set, 10, page.subType);
		LocalHttpServer.await(() -> posts.get() != null);
		assertEquals(1, posts.get().size());
		FbArticle post = posts.get().get(0);
		// Posts carry the provider id built from the page id and its sub type.
		String providerId = FBUtils.getInstance().getProviderId("111", 1);
		assertEquals(providerId, post.providerId);
		assertEquals(providerId, post.channel);
		assertEquals("111_1", post.articleId);
		// created_time 2026-12-12T10:00:00+0000 in epoch milliseconds: 20799 days and 10 hours.
		assertEquals(1797069600000L, post.publishDate);
		assertEquals("Hello", post.content);
		assertEquals("Page", post.title);
		assertEquals("http://news.example/x", post.link);
		assertEquals("About x", post.attachmentText);
		assertEquals("news.example", post.attachmentSourceName);
		assertEquals("http://img.example/p.png", post.profilePicUrl);
	}

	@Test
	public void batchesOfNoPageAndOfExactlyFiftyPagesComplete() throws Exception {
		// A batch with no page still calls back, with an empty list.
		AtomicReference<List<FbArticle>> none = new AtomicReference<>();
		FBUtils.getInstance().prepareBatchPostsRequest(context).execute(none::set, 0);
		LocalHttpServer.await(() -> none.get() != null);
		assertTrue(none.get().isEmpty());

		FBUtils.BatchPostsRequest batch = FBUtils.getInstance().prepareBatchPostsRequest(context);
		// Exactly fifty pages, each with one post; all fifty posts must come back in one callback.
		for (int i = 0; i < 50; i++) {
			server.serve("/p" + i, "{\"posts\":{\"data\":[" + String.format(POST, "p" + i) + "]}}");
			batch.addGetPostsRequest("p" + i, "Page " + i, 0, null, 10, 1);
		}
		AtomicReference<List<FbArticle>> posts = new AtomicReference<>();
		batch.execute(posts::set, 0);
		LocalHttpServer.await(() -> posts.get() != null);
		assertEquals(50, posts.get().size());
	}
}
