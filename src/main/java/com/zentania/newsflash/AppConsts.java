package com.zentania.newsflash;

public final class AppConsts
{
  /**
   * Always null; final, so nothing can assign it.
   */
  public static final String placeholder = null;

  /**
   * Type stored with a generated A/B test value; AppUtils.generateAbTesting never generates one.
   */
  public static final String AB_TESTING_TYPE = placeholder;
}
