package com.zentania.newsflash;

import android.app.Activity;

import com.zentania.newsflash.common.InternalAdsProvider;

public class AdsProvider extends InternalAdsProvider
{
  /**
   * Passes the Activity to InternalAdsProvider; this class adds nothing else.
   */
  public AdsProvider(Activity activity)
  {
    super(activity);
  }
}
