package com.zentania.newsflash.common;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.floaters.b4f.R;

/**
 * Interstitial ads through Appodeal. Ad type 1 is the interstitial; no other type is served.
 */
public class InternalAdsProvider
{
  private Activity activity;
  private Runnable onInterstitialAdClose;

  public InternalAdsProvider(Activity activity)
  {
    this.activity = activity;
    try
    {
      // Appodeal callbacks are static, so close events go to the provider constructed last.
      Appodeal.setInterstitialCallbacks(new InterstitialCallbacks()
      {
        @Override
        public void onInterstitialClosed()
        {
          runOnClose();
        }
      });
      Appodeal.initialize(activity, activity.getString(R.string.appodeal_app_key), Appodeal.INTERSTITIAL);
    }
    catch (Exception e) { ExceptionHandler.logException(e); }
  }

  public boolean isAdLoaded(int adType)
  {
    // Any adType other than 1 is always reported as not loaded.
    return adType == 1 && Appodeal.isLoaded(Appodeal.INTERSTITIAL);
  }

  public void setOnInterstitialAdClose(Runnable runnable)
  {
    onInterstitialAdClose = runnable;
  }

  /**
   * When no ad can be shown, the close action runs at once, so the pending link still opens.
   */
  public void showInterstitial()
  {
    if (!Appodeal.show(activity, Appodeal.INTERSTITIAL))
      runOnClose();
  }

  private void runOnClose()
  {
    // Runs once per ad.
    Runnable r = onInterstitialAdClose;
    // The runnable is cleared before it runs, so a repeated close event cannot run it twice.
    onInterstitialAdClose = null;
    if (r != null)
      r.run();
  }
}
