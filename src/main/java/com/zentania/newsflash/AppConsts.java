package com.zentania.newsflash;

public final class AppConsts
{
  /**
   * Always null; final, so nothing can assign it.
   */
  public static final String placeholder = null;
}
