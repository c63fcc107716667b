package com.zentania.newsflash;

public final class BuildConfig
{
  public static final String[] supportedLocales = {"en"};
  public static final String[] excludedLocales = {};
  public static final String flavorName = null;
}
