package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.floaters.b4f.R;
import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.asynctasks.QueryInitProvidersTask;
import com.zentania.newsflash.common.asynctasks.ShareImageFromUrlTask;
import com.zentania.newsflash.common.asynctasks.UrlShortenerTask;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.ArticleContextMenuDialog;
import com.zentania.newsflash.common.dialogs.IOnDialogResult;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.views.ExtendedListView;
import com.zentania.newsflash.common.views.ExtendedSwipeRefreshLayout;
import com.zentania.newsflash.common.views.ExtendedViewPager;
import com.zentania.newsflash.common.views.SubHeaderIconBtn;
import com.zentania.newsflash.common.views.TabImageView;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaActivities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import de.timroes.android.listview.EnhancedListView;

/**
 * The main screen: a tab strip over a pager, a sub-header of icon buttons and the news tab (the
 * stored articles). Subclasses add their own tabs through instantiateTabsPosition.
 */
public class InternalMainScreen extends ZentaniaActivities.AppCompatActivity
    implements ArticleListAdapter.EventListener, ArticleContextMenuDialog.Callback
{
  /**
   * True only between onResume and onPause.
   */
  private static boolean shown = false;
  /**
   * Reset to true on every resume. Anything that leaves for another screen of the app sets it
   * false first, so onStop does not raise the bubble over it.
   */
  private static boolean shouldDisplayBubbleOnExit = true;

  protected TabsManager tabsManager;
  protected TabsPagerAdapter pagerAdapter;
  protected SubHeaderMenuManager subHeaderMenuManager;
  protected ExtendedViewPager pager;
  protected ExtendedSwipeRefreshLayout swipeContainer;
  protected ExtendedListView listView;
  protected ArticleListAdapter adapter;
  protected final ArrayList<Article> articles = new ArrayList<>();
  /** Articles shown on the news tab; they count as read from the next pause on. */
  private final HashSet<String> seenArticles = new HashSet<>();
  protected AdsProvider adsProvider;
  protected ApplicationContext appContext;
  protected Api api;

  private View subHeader;
  private boolean loggedInToFacebook;
  private boolean popoutPending;

  /**
   * ArticleHandler tells a shown main screen that an article arrived.
   */
  private final BroadcastReceiver articlesReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      reloadArticles();
      onTabChanged();
    }
  };

  public static boolean isShown()
  {
    return shown;
  }

  public static void setShouldDisplayBubbleOnExit(boolean display)
  {
    shouldDisplayBubbleOnExit = display;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    appContext = ApplicationContext.get(this);
    api = Api.getInstance(appContext);
    Common.forceRTLIfSupported(this);
    Common.forceOverflowMenuButton(this);

    setContentView(R.layout.main_screen);
    pager = (ExtendedViewPager) findViewById(R.id.pager);
    subHeader = findViewById(R.id.sub_header);
    swipeContainer = (ExtendedSwipeRefreshLayout) findViewById(R.id.swipe_container);
    listView = (ExtendedListView) findViewById(R.id.articles_list);
    // The list must be set up before the pager, because its swipe container becomes the news page.
    initArticlesList();

    subHeaderMenuManager = new SubHeaderMenuManager((ViewGroup) subHeader);
    addSubHeaderButtons();

    tabsManager = new TabsManager((ViewGroup) findViewById(R.id.tabs));
    pagerAdapter = new TabsPagerAdapter();
    // Every page stays attached: subclasses find their pages inside the pager.
    pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
    pager.setAdapter(pagerAdapter);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        onTabChanged();
      }
    });
    // Opened from the bubble, the screen starts on the news.
    if (isStartedByZentania())
      pager.setCurrentItem(getArticlesTabPosition(), false);
    // Selects the first tab and sets up the sub-header before the menu is first prepared.
    onTabChanged();

    adsProvider = new AdsProvider(this);
    SharedAppUtils.get().initMainScreen(this);
    SharedAppUtils.get().setUserData(appContext);
    loggedInToFacebook = FBUtils.getInstance().isLoggedIn();

    if (api.isFirstRun())
      runFirstRun();
  }

  // News tab
  // ---------------------------------------------------------------------------------------------

  private void initArticlesList()
  {
    articles.addAll(api.getAllArticles());
    Common.sortArticles(api.getArticlesSortType(), articles);
    adapter = new ArticleListAdapter(articles, this, this, getResources().getConfiguration().orientation);
    adapter.setShouldShowImages(api.getShouldShowArticleImages());
    listView.setAdapter(adapter);
    listView.setEmptyView(findViewById(R.id.articles_empty));

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Marked read in memory only; onPause writes it through updateArticles.
        Article article = getArticle(position);
        if (article != null)
        {
          article.isRead = true;
          openArticle(article.generateArticleLink(), api.getShouldUseInternalBrowser());
        }
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        Article article = getArticle(position);
        if (article != null)
          new ArticleContextMenuDialog(InternalMainScreen.this, article, InternalMainScreen.this).showDlg();
        // Returning false leaves the long press unhandled when the row is a header or out of
        // range.
        return article != null;
      }
    });
    // A swiped-away article is deleted.
    listView.setDismissCallback(new EnhancedListView.OnDismissCallback()
    {
      @Override
      public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position)
      {
        // Deletion is immediate and stored at once; returning null offers no undo.
        Article article = getArticle(position);
        if (article != null)
        {
          api.deleteArticle(article);
          articles.remove(article);
          adapter.notifyDataSetChanged();
        }
        return null;
      }
    });
    listView.enableSwipeToDismiss();

    swipeContainer.setCanChildScrollUpCallback(new ExtendedSwipeRefreshLayout.CanChildScrollUpCallback()
    {
      @Override
      public boolean canSwipeRefreshChildScrollUp()
      {
        // -1 asks about scrolling up, so the refresh gesture starts only with the list at its top.
        return listView.canScrollVertically(-1);
      }
    });
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        onRefreshButton();
      }
    });
  }

  private Article getArticle(int position)
  {
    // Positions count header rows. With one header, position 1 is articles[0] and position 0 gives
    // null.
    position -= listView.getHeaderViewsCount();
    return position >= 0 && position < articles.size() ? articles.get(position) : null;
  }

  /**
   * Reads the stored articles again, newest first.
   */
  protected void reloadArticles()
  {
    articles.clear();
    articles.addAll(api.getAllArticles());
    Common.sortArticles(api.getArticlesSortType(), articles);
    adapter.setShouldShowImages(api.getShouldShowArticleImages());
    adapter.notifyDataSetChanged();
  }

  protected void clearAllArticles()
  {
    api.clearAllArticles();
    reloadArticles();
  }

  @Override
  public void onItemVisible(int position, Article article)
  {
    // The list is laid out on the other tabs too; only what the news tab shows is seen.
    if (pagerAdapter != null && pagerAdapter.getCurrentTabPosition() == getArticlesTabPosition())
      seenArticles.add(article.articleId);
  }

  protected void openArticle(ArticleLink articleLink, boolean openInInternalBrowser)
  {
    // Ad type 1 is the interstitial; the reason is only reported to analytics.
    String adReason = adsProvider != null && adsProvider.isAdLoaded(1) ? "Ad Loaded" : "No Ad Loaded";
    Analytics.getInstance(appContext).sendEventOpenMivzak("User", "Open Article", articleLink.title, articleLink.link, isStartedByZentania(), adReason);
    // The internal browser is a screen of the app, so leaving for it must not raise the bubble.
    if (openInInternalBrowser)
      setShouldDisplayBubbleOnExit(false);
    api.openLinkWithInterstitial(this, articleLink, adsProvider, openInInternalBrowser);
  }

  // Article context menu
  // ---------------------------------------------------------------------------------------------

  @Override
  public void onCopyArticle(Article article)
  {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText(article.title, getArticleText(article)));
    Toast.makeText(this, R.string.text_copied, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onOpenArticle(Article article)
  {
    api.openArticleInExternalApp(appContext, article.generateArticleLink());
  }

  @Override
  public void onShareArticle(final Article article)
  {
    Common.shortenUrl(article.link, this, new UrlShortenerTask.IOnPostExecute()
    {
      @Override
      public void onPostExecute(final String shortUrl)
      {
        // The shortener may answer off the UI thread, so the chooser is started on it.
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // The title line is added only when there is a title.
            shareText(article.title, (TextUtils.isEmpty(article.title) ? "" : article.title + "\n") + shortUrl);
          }
        });
      }
    });
  }

  @Override
  public void onShareText(Article article)
  {
    shareText(article.title, getArticleText(article));
  }

  @Override
  public void onShareImage(Article article)
  {
    new ShareImageFromUrlTask(this, shareImageListener).run(article.imageUrl, null, this);
  }

  @Override
  public void onShareImageText(Article article)
  {
    new ShareImageFromUrlTask(this, shareImageListener).run(article.imageUrl, getArticleText(article), this);
  }

  private final ShareImageFromUrlTask.IOnPostExecute shareImageListener = new ShareImageFromUrlTask.IOnPostExecute()
  {
    @Override
    public void onShareFailed()
    {
      Toast.makeText(InternalMainScreen.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
    }
  };

  /**
   * Non-empty parts are joined by blank lines and the HTML content is reduced to plain text. A
   * title "A" and link "L" with no content give "A\n\nL".
   */
  private String getArticleText(Article article)
  {
    StringBuilder text = new StringBuilder();
    if (!TextUtils.isEmpty(article.title))
      text.append(article.title);
    if (!TextUtils.isEmpty(article.content))
      text.append(text.length() > 0 ? "\n\n" : "").append(Html.fromHtml(article.content).toString().trim());
    if (!TextUtils.isEmpty(article.link))
      text.append(text.length() > 0 ? "\n\n" : "").append(article.link);
    return text.toString();
  }

  private void shareText(String subject, String text)
  {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    // A null subject leaves EXTRA_SUBJECT out.
    if (subject != null)
      send.putExtra(Intent.EXTRA_SUBJECT, subject);
    send.putExtra(Intent.EXTRA_TEXT, text);
    setShouldDisplayBubbleOnExit(false);
    startActivity(Intent.createChooser(send, getString(R.string.share_article)));
  }

  // Tabs, pager and sub-header
  // ---------------------------------------------------------------------------------------------

  protected Object instantiateTabsPosition(ExtendedViewPager pager, ViewGroup container, int position)
  {
    View view;
    // Pages are views that the layout places inside the pager. Each is detached and added back as
    // the page, and later calls must still find it there. That is why pages are never destroyed.
    if (position == getArticlesTabPosition())
      view = Utils.removeViewFromParent(pager.findViewById(R.id.swipe_container));
    else
      view = Utils.removeViewFromParent(pager.findViewById(R.id.extra_tab));
    container.addView(view);
    return view;
  }

  protected int getArticlesTabPosition()
  {
    return 0;
  }

  private void onTabChanged()
  {
    tabsManager.select(pager.getCurrentItem());
    // Rows already on screen when the news tab is selected count as seen; onItemVisible covers
    // those scrolled in later.
    if (pager.getCurrentItem() == getArticlesTabPosition())
      for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++)
        if (getArticle(i) != null)
          seenArticles.add(getArticle(i).articleId);
    // Must come before invalidating the menu, because onPrepareOptionsMenu copies the sub-header's
    // visibility.
    subHeader.setVisibility(refreshTabs() ? View.VISIBLE : View.GONE);
    supportInvalidateOptionsMenu();
  }

  /**
   * Updates badges and sub-header items for the current tab. Returns whether the sub-header shows.
   */
  protected boolean refreshTabs()
  {
    if (pagerAdapter.getCurrentTabPosition() == getArticlesTabPosition())
    {
      // Selecting the news tab resets the count that ArticleHandler raises with incrementTabBadge.
      api.clearTabBadge();
      tabsManager.clearBadge(R.id.articles_tab);
      api.setLastArticlesSeenTime();
      for (int key : subHeaderMenuManager.getViewsMap().keySet())
      {
        // Home is always hidden here. Pop-out is hidden inside the bubble, and channels when the
        // user may not choose providers.
        if (key == R.id.home || (key == R.id.popout && isStartedByZentania())
            || (key == R.id.channels && !SharedAppUtils.get().canUserChooseProviders(appContext)))
          subHeaderMenuManager.hideItem(key);
        else
          subHeaderMenuManager.showItem(key);
      }
      return true;
    }

    // Other tabs show how many articles arrived since the news tab was last viewed.
    tabsManager.setBadge(R.id.articles_tab, api.getTabBadge());
    return false;
  }

  /**
   * One sub-header button per item of the main screen's menu, so the options menu and the
   * sub-header share their ids.
   */
  protected void addSubHeaderButtons()
  {
    // The popup is never shown; it only inflates the menu resource to read its items.
    PopupMenu popup = new PopupMenu(this, subHeader);
    popup.inflate(R.menu.main_screen);
    Menu menu = popup.getMenu();
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      subHeaderMenuManager.addItem(item.getItemId(), item, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onSubHeaderItem(v.getId());
        }
      });
    }
  }

  private void onSubHeaderItem(int id)
  {
    if (id == R.id.refresh)
      onRefreshButton();
    else if (id == R.id.settings)
    {
      setShouldDisplayBubbleOnExit(false);
      startActivity(new Intent(this, Settings.class));
    }
    else if (id == R.id.popout)
      popOut();
    else if (id == R.id.channels)
      showChannelChooser(null, null);
    else if (id == R.id.clear_all)
      clearAllArticles();
  }

  protected void onRefreshButton()
  {
    // Refreshing does nothing on other tabs. The reload runs synchronously and the service is only
    // started, so the spinner stops at once. New articles arrive later through the broadcast.
    if (pagerAdapter.getCurrentTabPosition() != getArticlesTabPosition())
      return;
    swipeContainer.setRefreshing(true);
    reloadArticles();
    startService(new Intent(this, CustomProvidersService.class));
    swipeContainer.setRefreshing(false);
  }

  protected void onLoggedInToFacebook()
  {
  }

  private void checkFacebookLogin()
  {
    boolean loggedIn = FBUtils.getInstance().isLoggedIn();
    // Reacts only to a change from logged out to logged in.
    if (loggedIn && !loggedInToFacebook)
    {
      onLoggedInToFacebook();
      SharedAppUtils.get().setUserData(appContext);
    }
    loggedInToFacebook = loggedIn;
  }

  private void showChannelChooser(List<ProviderData> localChannels, List<ProviderData> enabledChannels)
  {
    ProviderSelection selection = new ProviderSelection(this, SharedAppUtils.get().shouldDisplayLocalChannels(), true, localChannels, enabledChannels);
    selection.setOnSelectionListener(new ProviderSelection.ActionSelection()
    {
      @Override
      public void onDismiss()
      {
        reloadArticles();
      }
    });
    selection.showDlg();
  }

  // Bubble
  // ---------------------------------------------------------------------------------------------

  /**
   * Moves the main screen into the bubble; asks for the overlay permission first when missing.
   */
  protected void popOut()
  {
    // Without overlay permission the dialog is shown, and onResume retries through popoutPending.
    if (!Utils.canDrawOverlays(this))
    {
      Common.showEnableFloatingNotificationsDialog(this, 0, new IOnDialogResult()
      {
        @Override
        public void onApprove()
        {
          // Pops out on return, once the permission is there.
          popoutPending = true;
        }

        @Override
        public void onCancel()
        {
        }
      });
      return;
    }

    // The bubble is shown here, so the flag is cleared to keep onStop from showing it again.
    Common.showZentaniaBubble(null, api, appContext, false);
    Zentania.getInstance(this).showMiniApp(api.getLastZentaniaMiniAppId());
    setShouldDisplayBubbleOnExit(false);
    finish();
  }

  // First run and prompts
  // ---------------------------------------------------------------------------------------------

  private void runFirstRun()
  {
    new QueryInitProvidersTask(appContext, new QueryInitProvidersTask.IOnPostExecute()
    {
      @Override
      public void onPostExecute(String countryCode, List<ProviderData> localChannels, List<ProviderData> enabledChannels)
      {
        api.setHasSeenProvidersScreen(true);
        // Clearing the first-run flag lets later resumes show the update, what's-new and rate
        // prompts.
        api.setIsFirstRun(false);
        api.startCustomProvidersPolling();
        ReferrerData referrerData = api.getReferrerData();
        // The referrer notification appears at most once, since the flag is set right after either
        // way.
        if (referrerData != null && !api.hasWaitedForReferrer())
          Common.addChannelNotification(appContext, referrerData.providerName, "com.zentania.newsflash.common.evt4");
        api.setHasWaitedForReferrer(true);
        reloadArticles();
        // The result can arrive after the screen closed; a dialog needs a live activity.
        if (!isFinishing())
          showChannelChooser(localChannels, enabledChannels);
      }
    }).run();
  }

  private void showRateRequest()
  {
    // The time is stored on showing, whichever button is chosen. "Later" leaves the request
    // enabled.
    api.setLastRateRequestTime(System.currentTimeMillis());
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.rate_title)
        .setMessage(getString(R.string.rate_message, getString(R.string.app_name)))
        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            api.setShouldShowRateRequest(false);
            try
            {
              // The market scheme may have no handler. The resulting exception is logged and the
              // dialog simply closes.
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
            catch (Exception e) { ExceptionHandler.logException(e); }
          }
        })
        .setNeutralButton(R.string.rate_later, null)
        .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            api.setShouldShowRateRequest(false);
          }
        })
        .create();
    dialog.show();
    // Called after show().
    makeDialogZentaniaCompatible(dialog);
  }

  // Options menu
  // ---------------------------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main_screen, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    // The menu shows what the sub-header shows.
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      SubHeaderIconBtn btn = subHeaderMenuManager.getViewsMap().get(item.getItemId());
      // Items without a button, or whose button is hidden, are hidden in the menu.
      item.setVisible(btn != null && btn.getVisibility() == View.VISIBLE);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    SubHeaderIconBtn btn = subHeaderMenuManager.getViewsMap().get(item.getItemId());
    // Menu items go through the matching button, so both paths reach onSubHeaderItem.
    if (btn != null)
      return btn.performClick();
    return super.onOptionsItemSelected(item);
  }

  // Lifecycle
  // ---------------------------------------------------------------------------------------------

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    FBUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    checkFacebookLogin();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Analytics.getInstance(appContext).activityStart(this);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Makes getIntent() return the latest intent rather than the one that created the screen.
    setIntent(intent);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    shown = true;
    shouldDisplayBubbleOnExit = true;
    Analytics.getInstance(appContext).activityResume(this);
    api.clearNotificationsBadge();
    // Must stay paired with the unregister in onPause. Unregistering a receiver that was never
    // registered throws IllegalArgumentException.
    registerReceiver(articlesReceiver, new IntentFilter("com.floaters.b4f.evt2"));
    reloadArticles();
    onTabChanged();
    checkFacebookLogin();

    // Cleared before popOut, so a second missing permission does not loop.
    if (popoutPending)
    {
      popoutPending = false;
      if (Utils.canDrawOverlays(this))
        popOut();
    }

    // On first run the channel chooser comes first, so the other prompts wait.
    if (!api.isFirstRun())
    {
      api.showUpdateDialogIfNeeded(this);
      api.showWhatsNew(this);
      if (api.shouldShowRateRequest())
        showRateRequest();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    shown = false;
    unregisterReceiver(articlesReceiver);
    Analytics.getInstance(appContext).activityPause(this);
    // The unread marks stay while the screen is shown; what was seen is read from now on.
    for (Article article : articles)
      if (seenArticles.contains(article.articleId))
        article.isRead = true;
    seenArticles.clear();
    // Stores read marks from both clicks and seen rows.
    api.updateArticles(articles);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Analytics.getInstance(appContext).activityStop(this);
    // No bubble on rotation, inside the bubble itself, after leaving to another screen of the app,
    // or when the bubble is turned off.
    if (shouldDisplayBubbleOnExit && !isStartedByZentania() && !isChangingConfigurations() && api.getShouldUseZentania())
      Common.showZentaniaBubble(null, api, appContext, false);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    Common.releaseMopubImageCache();
  }

  // Helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * The tab strip: its TabImageViews in pager order, each with a badge.
   */
  public class TabsManager
  {
    private final ViewGroup tabs;

    TabsManager(ViewGroup tabs)
    {
      this.tabs = tabs;
      // The news tab stands where the pager shows it.
      View articlesTab = tabs.findViewById(R.id.articles_tab);
      tabs.removeView(articlesTab);
      tabs.addView(articlesTab, Math.min(getArticlesTabPosition(), tabs.getChildCount()));
      for (int i = 0; i < tabs.getChildCount(); i++)
      {
        // A tab's index is its page, so tab order must match pager order.
        final int position = i;
        tabs.getChildAt(i).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            pager.setCurrentItem(position);
          }
        });
      }
    }

    /**
     * Hiding the strip leaves the news tab alone on screen.
     */
    public void setTabsVisibility(int visibility)
    {
      tabs.setVisibility(visibility);
      if (visibility != View.VISIBLE)
      {
        // Hiding forces the news page and stops swiping to the other tab.
        pager.setCurrentItem(getArticlesTabPosition(), false);
        pager.setPagingEnabled(false);
      }
      else
        pager.setPagingEnabled(true);
    }

    public void setBadge(int tabViewId, int count)
    {
      TabImageView tab = (TabImageView) tabs.findViewById(tabViewId);
      if (tab != null)
        tab.setBadgeText(count > 0 ? "" + count : "");
    }

    public void clearBadge(int tabViewId)
    {
      setBadge(tabViewId, 0);
    }

    void select(int position)
    {
      for (int i = 0; i < tabs.getChildCount(); i++)
        tabs.getChildAt(i).setSelected(i == position);
    }
  }

  public class TabsPagerAdapter extends PagerAdapter
  {
    @Override
    public int getCount()
    {
      // Always two pages: the news tab and extra_tab.
      return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      return instantiateTabsPosition(pager, container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // Pages are kept: they are found again inside the pager.
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }

    public int getCurrentTabPosition()
    {
      return pager.getCurrentItem();
    }
  }

  /**
   * The sub-header's icon buttons, by item id.
   */
  public class SubHeaderMenuManager
  {
    private final ViewGroup container;
    private final Hashtable<Integer, SubHeaderIconBtn> viewsMap = new Hashtable<>();

    SubHeaderMenuManager(ViewGroup container)
    {
      this.container = container;
    }

    void addItem(int id, MenuItem item, View.OnClickListener listener)
    {
      // 40 dp with a fifth as padding: at density 2.0 that is 80 px with 16 px padding.
      int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
      int padding = size / 5;
      SubHeaderIconBtn btn = new SubHeaderIconBtn(InternalMainScreen.this);
      // The button takes the menu item id, which is how onClick's v.getId() finds the item. A
      // duplicate id replaces the map entry but leaves both buttons shown.
      btn.setId(id);
      btn.setImageDrawable(item.getIcon());
      btn.setContentDescription(item.getTitle());
      btn.setPadding(padding, padding, padding, padding);
      btn.setOnClickListener(listener);
      container.addView(btn, new LinearLayout.LayoutParams(size, size));
      viewsMap.put(id, btn);
    }

    public Hashtable<Integer, SubHeaderIconBtn> getViewsMap()
    {
      return viewsMap;
    }

    public void showItem(int id)
    {
      SubHeaderIconBtn btn = viewsMap.get(id);
      if (btn != null)
        btn.setVisibility(View.VISIBLE);
    }

    public void hideItem(int id)
    {
      SubHeaderIconBtn btn = viewsMap.get(id);
      if (btn != null)
        btn.setVisibility(View.GONE);
    }
  }
}
