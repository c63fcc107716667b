package com.zentania.newsflash;

import android.content.Context;

import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;

/**
 * This class gives providers no special handling. Links pass through unchanged, openInAppLink
 * always returns false, and the RSS hooks are no-ops.
 */
public class ProviderUtils
{
  public static boolean openInAppLink(Context context, String url, String providerId)
  {
    return false;
  }

  public static String getProviderArticleUrl(Context context, String link, String providerId, boolean openInInternalBrowser)
  {
    return link;
  }

  public static void extractLink(String feed, String feedId, Article article, StringBuffer sb)
  {
    // Replaces article.link with the whole buffer text, untrimmed.
    article.link = sb.toString();
  }

  public static void extractTitle(String feed, String feedId, Article article, StringBuffer sb)
  {
    article.title = sb.toString();
  }

  public static void extractRssAttribute(String feed, String feedId, Article article, String name, String attribute, Attributes attributes) { }

  public static void extractRssElement(String feed, String feedId, Article article, String name, String element, StringBuffer sb) { }
}
