package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.zentania.newsflash.MainScreenTest;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.UpgradeReceiver;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.sdk.Zentania;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The background jobs, each from its entry point, through the real Application. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * A page post in the shape the Graph API returns. Its id is what the polling test expects to
	 * be stored.
	 */
	private static final String POST = "{\"id\":\"page1_1\",\"created_time\":\"2026-12-12T10:00:00+0000\",\"type\":\"link\","
			+ "\"message\":\"Hello\",\"link\":\"http://news.example/x\",\"from\":{\"name\":\"Page One\","
			+ "\"picture\":{\"data\":{\"url\":\"http://img.example/p.png\"}}}}";

	private Application app;
	private Api api;
	private LocalHttpServer server;

	/** The app keeps its singletons in statics, which outlive one test's Application: start it afresh. */
	@Before
	public void setUp() throws Exception {
		MainScreenTest.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// Creates the Application again on top of the fresh singletons.
		app.onCreate();
		while (shadowOf(app).getNextStartedService() != null) ; // what the start itself started
		api = Api.getInstance(ApplicationContext.get(app));
		server = new LocalHttpServer();
		// Graph requests go to the local server, which serves the paths each test registers.
		System.setProperty(GraphRequest.BASE_URL_PROPERTY, server.url(""));
	}

	@After
	public void tearDown() {
		// Cleared so that later tests start signed out and do not reach a closed server.
		System.clearProperty(GraphRequest.BASE_URL_PROPERTY);
		AccessToken.setCurrentAccessToken(null);
		server.close();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service the app last started, as the system would. */
	private <T extends Service> T runStartedService(Class<T> expected) {
		// Takes the oldest queued start. Any start left unconsumed earlier would fail the class
		// check below.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(expected, started).create().startCommand(0, 1).get();
	}

	private void push(String payload) {
		// The payload travels as a JSON string in a "payload" field of the push data.
		Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"payload\":" + org.json.JSONObject.quote(payload) + "}");
		app.sendBroadcast(intent);
		idle();
		// The receiver only starts the service. The system would run it, so it is run here.
		runStartedService(PushHandlerService.class);
	}

	private void signInToFacebook() {
		AccessToken.setCurrentAccessToken(new AccessToken("token", new HashSet<>(Arrays.asList("public_profile", "user_likes")), Collections.<String>emptySet()));
	}

	private Notification channelNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(415893);
	}

	@Test
	public void pushedArticleIsStoredAndAlerts() {
		// With overlays allowed and the UI service bound, the bubble exists and can carry a badge.
		ShadowSettings.setCanDrawOverlays(true);
		MainScreenTest.bindUiService(app);
		ProviderData provider = new ProviderData();
		provider.providerId = provider.channelId = "news1";
		provider.setProviderName("News One");
		api.addCustomProvider(provider);
		api.setShouldSoundNotification(true);

		boolean alarm = false;
		for (String id : new String[] {"a1", "a2"}) {
			push("{\"version\":1,\"latest\":{\"id\":\"" + id + "\",\"date\":" + System.currentTimeMillis() + ",\"title\":\"Breaking\","
					+ "\"link\":\"http://news.example/" + id + "\",\"provider\":{\"id\":\"news1\"}}}");
			// All starts from this push are drained. Otherwise the next push's runStartedService
			// would pick up an AlarmPlayer start instead of PushHandlerService.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				alarm |= AlarmPlayer.class.getName().equals(started.getComponent().getClassName());
			}
		}

		assertEquals(2, api.getAllArticles().size());
		// each new article adds one to the bubble's badge
		assertEquals(2, Zentania.getInstance(app).getMiniApp(api.getLastZentaniaMiniAppId()).notificationBadgeNumber);
		assertTrue("AlarmPlayer not started", alarm);
	}

	@Test
	public void repeatsAreDroppedAndAlertsWithinTheFrequencyOnlyCount() {
		ProviderData provider = new ProviderData();
		provider.providerId = provider.channelId = "news1";
		provider.setProviderName("News One");
		api.addCustomProvider(provider);
		api.setShouldSoundNotification(true);
		// With a one hour frequency: a1 alerts, the repeated a1 is dropped, and a2 is stored but
		// its alert is skipped. That leaves 2 articles, 1 skipped alert and 1 alarm.
		api.setNotificationFrequency(60 * 60 * 1000L);
		ArticleHandler handler = new ArticleHandler(ApplicationContext.get(app));

		for (String id : new String[] {"a1", "a1", "a2"}) {
			Article article = new Article();
			article.articleId = id;
			article.providerId = "news1";
			article.publishDate = article.arrivalDate = System.currentTimeMillis();
			article.title = "Title " + id;
			handler.handleArticle(article);
		}

		assertEquals(2, api.getAllArticles().size());
		assertEquals(1, api.getNumberOfSkippedNotifications());
		int alarms = 0;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (AlarmPlayer.class.getName().equals(started.getComponent().getClassName())) alarms++;
		}
		assertEquals(1, alarms);
	}

	@Test
	public void upgradePushRecordsTheVersion() {
		push("{\"type\":\"upgrade\",\"data\":{\"version\":\"9.9\"}}");

		assertEquals("9.9", api.getUpdateDialogVersion());
	}

	@Test
	public void pollingAlarmStoresNewPostsOfACustomFacebookPage() throws Exception {
		server.serve("/page1", "{\"posts\":{\"data\":[" + POST + "]}}");
		signInToFacebook();
		ProviderData page = new ProviderData();
		page.type = 2;
		page.subType = 1;
		page.rssUrl = "page1";
		// The id comes from the page name and subtype, the same way the other tests look up
		// channels.
		page.providerId = page.channelId = FBUtils.getInstance().getProviderId("page1", 1);
		page.setProviderName("Page One");
		api.addCustomProvider(page);

		api.startCustomProvidersPolling();
		// Fires the polling alarm's PendingIntent at once instead of waiting for the alarm.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		runStartedService(CustomProvidersService.class);

		// The service fetches off the main thread, so the test polls until an article is stored.
		LocalHttpServer.await(() -> !api.getAllArticles().isEmpty());
		Article stored = api.getAllArticles().get(0);
		assertEquals(page.providerId, stored.providerId);
		assertEquals("page1_1", stored.articleId);
	}

	/**
	 * tearDown cleared the token, so this page has nothing it can fetch.
	 */
	@Test
	public void pollingWithNothingToFetchStopsTheService() throws Exception {
		// a Facebook page, while signed out of Facebook
		ProviderData page = new ProviderData();
		page.type = 2;
		page.subType = 1;
		page.rssUrl = "page1";
		page.providerId = page.channelId = FBUtils.getInstance().getProviderId("page1", 1);
		api.addCustomProvider(page);

		api.startCustomProvidersPolling();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		assertTrue(shadowOf(runStartedService(CustomProvidersService.class)).isStoppedBySelf());
	}

	@Test
	public void offeredChannelIsAddedWhenAccepted() throws Exception {
		server.serve("/me", "{\"likes\":{\"data\":[{\"id\":\"liked1\",\"name\":\"Liked Page\",\"created_time\":\"2026-12-12T10:00:00+0000\","
				+ "\"picture\":{\"data\":{\"url\":\"" + server.url("/missing.png") + "\"}}}]}}");
		signInToFacebook();
		api.setLastFacebookLikeTime(1);

		app.sendBroadcast(new Intent("com.zentania.newsflash.common.evt6").setClass(app, CommonBroadcastReceiver.class));
		idle();
		runStartedService(OfferProvidersService.class);
		// Picasso delivers the image result after a delay on its own looper: let the clock run.
		for (long end = System.currentTimeMillis() + 30000; channelNotification() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		// Tapping the offer adds the liked page as a channel.
		channelNotification().contentIntent.send();
		idle();
		assertTrue(api.getCustomProviders().containsKey(FBUtils.getInstance().getProviderId("liked1", 1)));
	}

	@Test
	public void deepLinkOffersItsChannels() throws Exception {
		Robolectric.buildActivity(DeepLinkingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/?rid=42&t=fb&st=1&n=Shared%20Page"))).create();

		assertEquals("Shared Page", channelNotification().extras.getString(Notification.EXTRA_TITLE));
		channelNotification().contentIntent.send();
		idle();
		assertTrue(api.getCustomProviders().containsKey(FBUtils.getInstance().getProviderId("42", 1)));

		// A Facebook link that names no kind of profile offers a page.
		Robolectric.buildActivity(DeepLinkingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/?rid=43&t=fb&n=Other%20Page"))).create();
		channelNotification().contentIntent.send();
		idle();
		assertTrue(api.getCustomProviders().containsKey(FBUtils.getInstance().getProviderId("43", 1)));
	}

	@Test
	public void packageReplacedIsLogged() {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())).setClass(app, UpgradeReceiver.class));
		idle();

		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			logged |= "Broadcast Received PACKAGE_REPLACED".equals(item.msg);
		}
		assertTrue(logged);
	}

	/** The app's crash handler: the SDK's, installed after it, passes app crashes on to it. */
	private static NewsflashExceptionHandler appCrashHandler() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		while (!(handler instanceof NewsflashExceptionHandler)) {
			Field previous = null;
			for (Field f : handler.getClass().getDeclaredFields()) {
				if (f.getType() == Thread.UncaughtExceptionHandler.class) previous = f;
			}
			previous.setAccessible(true);
			handler = (Thread.UncaughtExceptionHandler) previous.get(handler);
		}
		return (NewsflashExceptionHandler) handler;
	}

	@Test
	public void outOfMemoryWithNoScreenShownEndsTheProcessQuietly() throws Exception {
		// no screen is shown: earlier tests may have left one resumed
		for (Class<?> screen : new Class<?>[] {InternalMainScreen.class, InternalSettings.class, InternalReaderActivity.class}) {
			Field shown = screen.getDeclaredField("shown");
			shown.setAccessible(true);
			shown.set(null, false);
		}
		SecurityManager previous = System.getSecurityManager();
		// System.exit is stopped here, to see it asked for.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Turns System.exit into an exception that carries the exit status.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			appCrashHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError());
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}

	@Test
	public void uncaughtExceptionWhileAScreenIsShownReachesTheDefaultHandler() throws Exception {
		NewsflashExceptionHandler handler = appCrashHandler();
		final List<Throwable> reached = new ArrayList<>();
		// Records what reaches the default handler, instead of ending the test process.
		handler.defaultHandler = (t, e) -> reached.add(e);
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		// GA discards the screen's hits without a tracking id.
		assertTrue(Analytics.getInstance(ApplicationContext.get(app)).tracker.get("&tid").startsWith("UA-"));

		// An exception thrown on another thread reaches the default uncaught handler. join makes
		// sure it has run before the check.
		Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
		thread.start();
		thread.join();
		settings.pause();

		assertEquals("boom", reached.get(0).getMessage());
	}
}
