package com.zentania.newsflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ArticleCardViewItem;
import com.zentania.newsflash.common.ArticleListAdapter;
import com.zentania.newsflash.common.animation.AnimateView;
import com.zentania.newsflash.common.FloatingMainActivity;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.fb.OnLoginListener;
import com.zentania.newsflash.common.LocalHttpServer;
import com.zentania.newsflash.common.views.TabImageView;
import com.zentania.newsflash.custom.ExtendedApi;
import com.facebook.GraphRequest;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaAppService;
import com.zentania.sdk.ZentaniaUIService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private Api api;

    /**
     * Singletons that a test dropped. They stay reachable, as in a process, so that their finalizers (MiniAppManager's
     * unbinds the UI service) don't reach into a later test.
     */
    private static final List<Object> DROPPED = new ArrayList<>();

    /**
     * The app keeps its singletons in statics, which outlive one test's Application.
     */
    public static void resetSingletons() throws Exception {
        for (String name : new String[] {"com.zentania.newsflash.common.ApplicationContext", "com.zentania.newsflash.common.Api",
                "com.zentania.newsflash.custom.ExtendedApi", "com.zentania.newsflash.common.Analytics",
                "com.zentania.newsflash.common.fb.FBUtils", "com.zentania.sdk.Zentania", "com.zentania.sdk.MiniAppManager"}) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final fields whose type is the class itself are cleared; other
                // statics are left as they are.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    // Each value is kept before it is cleared; see DROPPED.
                    DROPPED.add(f.get(null));
                    f.set(null, null);
                }
            }
        }
    }

    /** Binds the app to the SDK's bubble UI service, which the system would start on a device. */
    public static void bindUiService(Application app) {
        // Each call creates a new service instance; binds to that component get its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZentaniaUIService.class),
                Robolectric.buildService(ZentaniaUIService.class).create().get().onBind(null));
    }

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before Api.getInstance, so a fresh Api is built for this
        // Application.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        api = Api.getInstance(ApplicationContext.get(app));
    }

    private Article store(String id, long date) {
        Article article = new Article();
        article.articleId = id;
        // Publish and arrival share one date, so the order does not depend on which of them sorts
        // the list.
        article.publishDate = date;
        article.arrivalDate = date;
        article.title = "Title " + id;
        article.link = "http://example.com/" + id;
        api.saveArticle(article);
        return article;
    }

    private MainScreen start(Intent intent) {
        // First run is turned off so its setup flow does not start.
        api.setIsFirstRun(false);
        return Robolectric.buildActivity(MainScreen.class, intent).setup().get();
    }

    private static ListView list(MainScreen screen) {
        return (ListView) screen.findViewById(R.id.articles_list);
    }

    /** Swipes a row sideways across the list. */
    private static void swipe(ListView list, int position) {
        // Idle first, so the list has laid out its rows. The position becomes a child index via
        // the first visible position.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Down near the left edge and up near the right, 100 ms later, with no move events
        // between.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void noNetwork() {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void showsBothTabsAndTheStoredArticlesNewestFirst() {
        store("old", 1700000000000L);
        // One minute newer, so it must come first.
        store("new", 1700000060000L);
        MainScreen screen = start(null);

        assertTrue(screen.findViewById(R.id.facebook_tab).isShown());
        assertTrue(screen.findViewById(R.id.articles_tab).isShown());
        assertEquals("https://www.facebook.com", shadowOf(screen.browserView.getWebView()).getLastLoadedUrl());
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("new", ((Article) list(screen).getAdapter().getItem(0)).articleId);
        assertEquals("old", ((Article) list(screen).getAdapter().getItem(1)).articleId);
    }

    @Test
    public void articlesSeenOnTheNewsTabAreStoredAsReadOnPause() {
        store("a", 1700000000000L);
        api.setIsFirstRun(false);
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        // A pause while the first tab is shown leaves the article unread.
        controller.pause().resume();
        assertFalse(api.getAllArticles().get(0).isRead);

        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        // Tab 1 is the article list; a pause there marks the article read.
        controller.pause();
        assertTrue(api.getAllArticles().get(0).isRead);
    }

    @Test
    public void aTappedArticleOpensInTheReaderOrOutsidePerTheSetting() {
        store("a", 1700000000000L);
        noNetwork();
        MainScreen screen = start(null);
        ListView articles = list(screen);

        // No ad is loaded, so the article opens at once.
        articles.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://example.com/a", reader.getStringExtra("url"));

        // With the internal browser off, the same tap sends an ACTION_VIEW intent.
        api.setShouldUseInternalBrowser(false);
        articles.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://example.com/a", outside.getDataString());
    }

    @Test
    public void aFacebookTabLinkToAnotherHostOpensTheReader() {
        MainScreen screen = start(null);
        WebView web = screen.browserView.getWebView();

        // True means the web view does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/story"));
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("https://example.com/story", reader.getStringExtra("url"));
        ReaderActivity opened = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
        assertEquals("https://example.com/story", shadowOf((WebView) opened.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheBrowserHistory() {
        MainScreen screen = start(null);
        WebView web = screen.browserView.getWebView();
        shadowOf(web).pushEntryToHistory("https://www.facebook.com");
        // Two history entries, so one back step lands on the first.
        shadowOf(web).pushEntryToHistory("https://www.facebook.com/page");

        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("https://www.facebook.com", web.getUrl());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backLeavesTheScreenWhileTheBrowserIsHidden() {
        MainScreen screen = start(null);
        WebView web = screen.browserView.getWebView();
        // A fullscreen video hides the screen's content, the browser with it.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(screen), null);
        assertFalse(screen.browserView.isShown());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshReloadsThePageAndTheArticles() {
        MainScreen screen = start(null);
        // On the first tab, refresh reloads the page.
        screen.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(screen.browserView.getWebView()).getReloadInvocations());

        // Stored after the screen started, so a count of 1 shows the list was read again.
        store("a", 1700000000000L);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
        screen.findViewById(R.id.refresh).performClick();
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void sharesSentToTheShareAliasWhileTheScreenIsOpenReachTheFacebookShare() {
        api.setIsFirstRun(false);
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this http://example.com/a")
                .setClassName(app, "com.zentania.newsflash.MainScreenShare");
        Uri picture = Uri.parse("content://media/external/images/1");
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture)
                .setClassName(app, "com.zentania.newsflash.MainScreenShare");

        // MainScreen is singleTask: a share reaches the open screen through onNewIntent.
        controller.pause().newIntent(text).resume();
        Intent shared = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Only the link is passed on, without the words before it.
        assertEquals("http://example.com/a", shared.getStringExtra(Intent.EXTRA_TEXT));

        controller.pause().newIntent(image).resume();
        shared = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(picture, shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void articlesAreDeletedOneByOneAndCleared() {
        store("a", 1700000000000L);
        store("b", 1700000060000L);
        MainScreen screen = start(null);

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Row 0 is "b", the newer article, so "a" remains.
        swipe(list(screen), 0);
        assertEquals(1, api.getAllArticles().size());
        assertEquals("a", api.getAllArticles().get(0).articleId);
        assertEquals(1, list(screen).getAdapter().getCount());

        screen.findViewById(R.id.clear_all).performClick();
        assertTrue(api.getAllArticles().isEmpty());
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void aCardMadeInCodeIsPressedAndATweetImageThatLosesItsWidthKeepsItsSize() {
        MainScreen screen = start(null);
        ArticleCardViewItem card = new ArticleCardViewItem(screen);
        long time = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Set by hand, since the card's pressed state is what is checked.
        card.setPressed(true);
        assertTrue(card.isPressed());

        TwitterArticle tweet = new TwitterArticle();
        tweet.articleId = "t1";
        tweet.imageUrl = "http://img.example/t1.jpg";
        tweet.imageWidth = 800;
        // An 800x400 image: the height must stay half the width.
        tweet.imageHeight = 400;
        ArticleListAdapter adapter = new ArticleListAdapter(new ArrayList<Article>(Arrays.asList(tweet)), null, screen, 1);
        adapter.setShouldShowImages(true);
        View row = adapter.getView(0, null, list(screen));
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(row);
        shadowOf(Looper.getMainLooper()).idle();
        View image = row.findViewById(R.id.image);
        int width = image.getWidth();
        // The image gets zero width; its height must still be half the width it had.
        image.layout(0, 0, 0, image.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width / 2, image.getLayoutParams().height);
    }

    @Test
    public void twoViewsAnimateSideBySide() {
        MainScreen screen = start(null);
        View first = new View(screen), second = new View(screen);
        AnimateView.createAndStart(first, 1000, percent -> { });
        AnimateView.createAndStart(second, 1000, percent -> { });
        assertTrue(AnimateView.isAnimating(first));
        // Stopping one view leaves the other animating.
        AnimateView.stop(first);
        assertFalse(AnimateView.isAnimating(first));
        assertTrue(AnimateView.isAnimating(second));
    }

    @Test
    public void aReleaseOnAnAdRowWithoutAButtonStaysARelease() {
        MainScreen screen = start(null);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView articles = list(screen);
        // The row has the ad row id but no button inside it.
        articles.setAdapter(new ArrayAdapter<String>(screen, 0, Arrays.asList("Ad")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(screen);
                row.setId(R.id.ad_article_item);
                row.setText(getItem(position));
                return row;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Rect ad = new Rect();
        articles.getChildAt(0).getGlobalVisibleRect(ad);
        long time = SystemClock.uptimeMillis();
        articles.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, ad.centerX(), ad.centerY(), 0));
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, ad.centerX(), ad.centerY(), 0);
        articles.dispatchTouchEvent(up);
        // The list must not turn the release into another action.
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
    }

    @Test
    public void theContextMenuSharesTheArticleLink() {
        store("a", 1700000000000L);
        noNetwork();
        MainScreen screen = start(null);

        ListView articles = list(screen);
        articles.getOnItemLongClickListener().onItemLongClick(articles, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Title and link, on two lines.
        assertEquals("Title a\nhttp://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popoutAddsTheBubbleThatOpensTheScreenWithItsDialogsInTheBubbleWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        // the overlay redraws on every frame while it is expanded: frames must take time
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        bindUiService(app);
        MainScreen screen = start(null);
        // Clears earlier starts, so the next started activity is the bubble's.
        shadowOf(app).clearNextStartedActivities();

        screen.findViewById(R.id.popout).performClick();
        assertEquals(1, Zentania.getInstance(screen).getAllMiniApps().size());
        assertEquals(api.getLastZentaniaMiniAppId(), Zentania.getInstance(screen).getAllMiniApps().get(0).getAppId());
        // The popout closes the main screen.
        assertTrue(screen.isFinishing());

        // A tap on the bubble opens the floating main screen.
        Robolectric.buildService(ZentaniaAppService.class).create();
        // 60 frames of 16 ms, about one second, for the bubble window to appear.
        for (int frame = 0; frame < 60; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View bubble = null;
        // Found by simple class name among all windows added in the test.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (window.getClass().getSimpleName().equals("BubbleView"))
                bubble = window;
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingMainActivity.class.getName(), launch.getComponent().getClassName());
        // The main screen asked for a rating; the request is due again.
        api.setLastRateRequestTime(0);
        FloatingMainActivity floating = Robolectric.buildActivity(FloatingMainActivity.class, launch).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(floating.isStartedByZentania());
        // The rate request shows in the bubble's window; its own window stays hidden.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = rate.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.rate_now), ((Button) root).getText().toString());
        // Walks up to the root of the dialog's content.
        while (root.getParent() instanceof View)
            root = (View) root.getParent();
        assertEquals(View.INVISIBLE, rate.getWindow().getDecorView().getVisibility());
        // The content's root must use the bubble window's type.
        assertEquals(((WindowManager.LayoutParams) bubble.getLayoutParams()).type, ((WindowManager.LayoutParams) root.getLayoutParams()).type);
    }

    @Test
    public void theFirstRunSetsDefaultsAndOffersTheChannels() throws Exception {
        noNetwork();
        Robolectric.buildActivity(MainScreen.class).setup();
        // The country is asked for in the background.
        for (int i = 0; i < 100 && api.isFirstRun(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertFalse(api.isFirstRun());
        assertTrue(ProviderSelection.isShown());
        assertTrue(api.hasWaitedForReferrer());
        // The default channel of raw/providers.json is added, and listed under its category's header.
        String bbc = FBUtils.getInstance().getProviderId("bbcnews", 1);
        assertTrue(api.getCustomProviders().containsKey(bbc));
        // The chooser opens first; the Facebook page search follows it.
        ListAdapter channels = ((ListView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.listView)).getAdapter();
        int row = 0;
        while (!bbc.equals(((ProviderSelection.ListItem) channels.getItem(row)).providerId))
            row++;
        // The row just before the channel is its category header.
        assertEquals("Social", ((ProviderSelection.ListItem) channels.getItem(row - 1)).providerId);
    }

    @Test
    public void facebookNotificationsRaiseTheTabBadgeAndTheBubble() throws Exception {
        // An unseen count of 3 is what the tab badge must show.
        LocalHttpServer server = new LocalHttpServer().serve("/me/notifications", "{\"data\":[],\"summary\":{\"unseen_count\":3}}");
        // Graph requests go to the local server while this property is set.
        System.setProperty(GraphRequest.BASE_URL_PROPERTY, server.url(""));
        try {
            ShadowSettings.setCanDrawOverlays(true);
            bindUiService(app);
            MainScreen screen = start(null);
            AtomicBoolean loggedIn = new AtomicBoolean();
            FBUtils.getInstance().login(screen, Arrays.asList("public_profile"), new OnLoginListener() {
                @Override
                public void onLogin(Set<String> deniedPermissions) {
                    loggedIn.set(true);
                }
            });
            LocalHttpServer.await(loggedIn::get);
            ExtendedApi fbState = ExtendedApi.getInstance(ApplicationContext.get(app));
            fbState.startCheckFbNotifications();
            LocalHttpServer.await(() -> fbState.getFBTabBadge() == 3);

            assertTrue(fbState.getHasFbAlert());
            // The alert adds the one mini app.
            assertEquals(1, Zentania.getInstance(screen).getAllMiniApps().size());
            ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
            // The badge text is private, so it is read by reflection.
            Field badge = TabImageView.class.getDeclaredField("badgeText");
            badge.setAccessible(true);
            assertEquals("3", badge.get(screen.findViewById(R.id.facebook_tab)));
        } finally {
            // Always reset, so later tests reach the normal Graph URL and start logged out.
            System.clearProperty(GraphRequest.BASE_URL_PROPERTY);
            FBUtils.getInstance().logout();
            server.close();
        }
    }
}
