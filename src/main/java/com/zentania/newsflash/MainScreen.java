package com.zentania.newsflash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.login.LoginBehavior;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.InternalMainScreen;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.views.ExtendedViewPager;
import com.zentania.newsflash.common.views.SubHeaderIconBtn;
import com.zentania.newsflash.common.views.ZentaniaBrowserView;
import com.zentania.newsflash.custom.ExtendedApi;

import java.util.Hashtable;

public class MainScreen extends InternalMainScreen
{
  ZentaniaBrowserView browserView;
  private boolean sharePending = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    FBUtils.getInstance().setLoginBehaviour(LoginBehavior.WEB_ONLY);
    // Built before super.onCreate; instantiateTabsPosition puts it at tab position 0.
    browserView = new ZentaniaBrowserView(this);
    browserView.loadUrl("https://www.facebook.com");
    browserView.setOnActionsListener(new ZentaniaBrowserView.OnActionsListener()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url)
      {
        if(url != null)
        {
          try
          {
            if(url.startsWith("http"))
            {
              Uri uri = Uri.parse(url);
              // Non-Facebook hosts, and Facebook's m.facebook.com/l.php links, open as articles
              // instead of inside this WebView. A URL with no host throws here; the catch logs it
              // and the WebView loads the URL.
              if (!uri.getHost().contains("facebook.com") || url.indexOf("m.facebook.com/l.php?") > 0)
              {
                ArticleLink articleLink = new ArticleLink();
                articleLink.link = url;
                articleLink.type = -2;

                openArticle(articleLink, Api.getInstance(ApplicationContext.get(MainScreen.this)).getShouldUseInternalBrowser());
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("facebook").putContentType("feed").putContentId(url).putCustomAttribute("Title", "facebook external post"));
                return true;
              }
            }

            // Reached for Facebook pages and non-http schemes; deep linking is turned off before
            // the WebView loads them.
            browserView.setAllowDeepLinking(false);
          }
          catch (Exception e)
          {
            log("Error when loading url " + url);
            ExceptionHandler.logException(e);
          }
        }

        // False lets the WebView load the URL itself.
        return false;
      }
    });

    super.onCreate(savedInstanceState);

    if(!Common.isFbSupported())
      tabsManager.setTabsVisibility(View.GONE);
  }

  private void onHome()
  {
    browserView.getWebView().clearHistory();
    browserView.loadUrl("https://www.facebook.com");
  }

  @Override
  protected void onLoggedInToFacebook()
  {
    if(browserView != null)
      onHome();
  }

  @Override
  protected Object instantiateTabsPosition(ExtendedViewPager pager, ViewGroup container, int position)
  {
    // Only positions 0 and 1 are mapped; getArticlesTabPosition returns 1 to match the articles
    // view.
    View view = null;
    switch (position)
    {
      case 0:
        Utils.removeViewFromParent(pager.findViewById(R.id.extra_tab));
        view = browserView;
        break;
      case 1:
        view = Utils.removeViewFromParent(pager.findViewById(R.id.swipe_container));
        break;
    }
    container.addView(view);
    return view;
  }

  @Override
  protected boolean refreshTabs()
  {
    boolean showSubHeader = super.refreshTabs();
    // On the Facebook tab its badge is cleared and the sub-header is forced on. Only home and
    // refresh are shown, settings is hidden without Facebook support, popout is hidden when
    // started by Zentania, and every other item is hidden.
    if(pagerAdapter.getCurrentTabPosition() == 0)
    {
      log("refreshTabs - In facebook tab");
      ExtendedApi.getInstance(ApplicationContext.get(this)).clearFBTabBadge();
      tabsManager.clearBadge(R.id.facebook_tab);
      showSubHeader = true;
      for (int key : subHeaderMenuManager.getViewsMap().keySet())
      {
        switch (key)
        {
          case R.id.home:
          case R.id.refresh:
            subHeaderMenuManager.showItem(key);
            break;
          case R.id.settings:
            if(!Common.isFbSupported())
              subHeaderMenuManager.hideItem(R.id.settings);
            break;
          case R.id.popout:
            if (isStartedByZentania())
              subHeaderMenuManager.hideItem(R.id.popout);
            else
              subHeaderMenuManager.showItem(R.id.popout);
            break;
          default:
            subHeaderMenuManager.hideItem(key);
            break;
        }
      }
    }
    else
    {
      // On other tabs the Facebook tab shows its pending badge count.
      tabsManager.setBadge(R.id.facebook_tab, ExtendedApi.getInstance(ApplicationContext.get(this)).getFBTabBadge());
    }

    return showSubHeader;
  }

  @Override
  protected void addSubHeaderButtons()
  {
    super.addSubHeaderButtons();

    View.OnClickListener listener = null;
    Hashtable<Integer, SubHeaderIconBtn> map = subHeaderMenuManager.getViewsMap();
    for (int key: map.keySet())
    {
      switch (key)
      {
        case R.id.refresh:
          listener = new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              onRefreshButton();
            }
          };
          break;
        case R.id.home:
          listener = new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              onHomeButton();
            }
          };
          break;
        default:
          // Resets the listener so an item only gets one set for its own key; here that means just
          // refresh and home.
          listener = null;
      }

      if(listener != null)
        map.get(key).setOnClickListener(listener);
    }
  }

  private void onHomeButton()
  {
    onHome();
  }

  @Override
  protected void onRefreshButton()
  {
    super.onRefreshButton();
    if(pagerAdapter != null && pagerAdapter.getCurrentTabPosition() == 0 && browserView != null)
    {
      browserView.getWebView().reload();
    }
  }

  @Override
  protected int getArticlesTabPosition()
  {
    return 1;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    if(menu != null && !Common.isFbSupported())
    {
      MenuItem mi = menu.findItem(R.id.settings);
      if(mi != null)
        mi.setVisible(false);
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    browserView.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    browserView.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    // Only the UI_HIDDEN trim level frees browser memory; other levels reach only the superclass.
    if(level == TRIM_MEMORY_UI_HIDDEN)
      browserView.onLowMemory();
  }

  @Override
  public void onBackPressed()
  {
    // Back goes to the WebView only while the browser is shown, and it stops here when the
    // WebView handles it.
    if(browserView.isShown() && browserView.getWebView().onBackPressed())
      return;

    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The browser is not paused while a Facebook login or a share dialog is in progress.
    // sharePending is cleared after one pause, so only the first pause after a share is skipped.
    if(!FBUtils.getInstance().isLoggingIn() && !sharePending)
      browserView.onPause();
    sharePending = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    browserView.onResume();

    // Check if Zentania was opened by share action
    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();

    if (Intent.ACTION_SEND.equals(action) && type != null)
    {
      // Opened by share
      if(Common.isFbSupported())
      {
        if (type.startsWith("text/"))
          handleSendLink(intent);
        else if (type.startsWith("image/"))
          handleSendImage(intent);
        else if (type.startsWith("video/"))
          handleSendVideo(intent);

        // Set whenever Facebook is supported, even if the MIME type matched none of text, image or
        // video.
        sharePending = true;
      }

      // Reset intent to avoid handling the share again.
      intent.setAction("");
      // Without this reset, every later resume would open the share dialog again for the same
      // intent.
      setIntent(intent);
    }

    ExtendedApi.getInstance(ApplicationContext.get(this)).setHasFbAlert(false);
  }

  private void handleSendLink(Intent intent)
  {
    try
    {
      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      String url = Utils.extractUrlFromText(text);

      ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
      // Text with no URL in it still opens the dialog, with link content that has no URL.
      if(Utils.isUrl(url))
        builder.setContentUrl(Uri.parse(url));
      ShareDialog.show(this, builder.build());
    }
    catch (Exception e) { ExceptionHandler.logException(e); }
  }

  private void handleSendImage(Intent intent)
  {
    try
    {
      Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      // A missing stream extra shares nothing.
      if (imageUri != null)
      {
        SharePhoto photo = new SharePhoto.Builder()
            .setImageUrl(imageUri)
            .build();

        SharePhotoContent.Builder builder = new SharePhotoContent.Builder()
            .addPhoto(photo);

        ShareDialog.show(this, builder.build());
      }
    }
    catch (Exception e) { ExceptionHandler.logException(e); }
  }

  private void handleSendVideo(Intent intent)
  {
    try
    {
      Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (videoUri != null)
      {
        ShareVideo video = new ShareVideo.Builder()
            .setLocalUrl(videoUri)
            .build();

        ShareVideoContent.Builder builder = new ShareVideoContent.Builder()
            .setVideo(video);

        ShareDialog.show(this, builder.build());
      }
    }
    catch (Exception e) { ExceptionHandler.logException(e); }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    browserView.onDestroy();
  }

  private void log(String message)
  {
    Utils.d(message, MainScreen.class.getSimpleName());
  }
}
