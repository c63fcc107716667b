package com.zentania.newsflash.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.views.ZentaniaBrowserView;
import com.zentania.sdk.ZentaniaActivities;

/**
 * Reads one article link in the in-app browser. Api.openLink starts it with the extras "url" (the
 * processed link) and "ArticleLink" (the link as JSON).
 */
public class InternalReaderActivity extends ZentaniaActivities.AppCompatActivity
{
  /**
   * True only between onResume and onPause of a reader, so isShown tells whether a reader is in
   * front.
   */
  private static boolean shown = false;

  protected ZentaniaBrowserView browserView;
  protected ArticleLink articleLink;

  public static boolean isShown()
  {
    return shown;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reader);
    setSupportActionBar((Toolbar) findViewById(R.id.reader_toolbar));

    browserView = new ZentaniaBrowserView(this);
    ((ViewGroup) findViewById(R.id.reader_container)).addView(browserView,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    browserView.setOnActionsListener(new ZentaniaBrowserView.OnActionsListener()
    {
      @Override
      public void onReceivedTitle(String title)
      {
        if (!TextUtils.isEmpty(title))
          setTitle(title);
      }
    });

    loadIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Stored so that a later getIntent returns this newer link, not the one the activity was
    // created with.
    setIntent(intent);
    loadIntent(intent);
  }

  private void loadIntent(Intent intent)
  {
    String url = intent.getStringExtra("url");
    String json = intent.getStringExtra("ArticleLink");
    // Without the "ArticleLink" extra, articleLink stays null and only the "url" extra is used.
    articleLink = json != null ? ArticleLink.fromJson(json) : null;
    // An empty or missing "url" falls back to the article's own link. With neither, the current
    // page stays and only the title is reset.
    if (TextUtils.isEmpty(url) && articleLink != null)
      url = articleLink.link;

    // The article title, or the app name if there is none. A non-empty page title from
    // onReceivedTitle replaces it later.
    setTitle(articleLink != null && !TextUtils.isEmpty(articleLink.title) ? articleLink.title : getString(R.string.app_name));
    if (!TextUtils.isEmpty(url))
      browserView.loadUrl(url);
  }

  @Override
  public void onBackPressed()
  {
    // Back walks the page history first.
    if (browserView.getWebView().onBackPressed())
      return;
    super.onBackPressed();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Analytics.getInstance(ApplicationContext.get(this)).activityStart(this);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Analytics.getInstance(ApplicationContext.get(this)).activityStop(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    shown = true;
    Analytics.getInstance(ApplicationContext.get(this)).activityResume(this);
    // The browser view resumes and pauses with the activity.
    browserView.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    shown = false;
    Analytics.getInstance(ApplicationContext.get(this)).activityPause(this);
    browserView.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    browserView.onDestroy();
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
}
