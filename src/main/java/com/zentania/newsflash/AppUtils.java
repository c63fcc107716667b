package com.zentania.newsflash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.UserSettings;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.custom.ExtendedApi;
import com.zentania.sdk.Zentania;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook-flavoured app setup; every step here catches and logs its own exceptions rather than
 * rethrowing.
 */
public class AppUtils extends SharedAppUtils
{
  public void initApplication(Context context)
  {
    try
    {
      // Clears any mini apps left over from an earlier install, but only on first run.
      if (Api.getInstance(ApplicationContext.get(context)).isFirstRun())
        Zentania.getInstance(context).removeAllMiniApps();

      if(!Common.isFbSupported())
      {
        PackageManager pm = context.getPackageManager();
        ComponentName compName = new ComponentName(context, "com.zentania.newsflash.MainScreenShare");
        // Only a component still in its default state is disabled, so a state set explicitly
        // elsewhere is left alone; DONT_KILL_APP keeps the running process alive.
        if (pm.getComponentEnabledSetting(compName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
          pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }
      else
        ExtendedApi.getInstance(ApplicationContext.get(context)).startCheckFbNotifications();
    }
    catch (Exception e) { ExceptionHandler.logException(e); }
  }

  public void initMainScreen(Context context)
  {
    // Nothing
  }

  @Override
  public boolean canUserChooseProviders(ApplicationContext context)
  {
    return context.getResources().getBoolean(R.bool.can_user_choose_providers);
  }

  @Override
  public long delayRateRequest(Context context)
  {
    long firstInstallTime = 0;
    try
    {
      firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
    }
    catch (PackageManager.NameNotFoundException e){ e.printStackTrace(); }

    // Only installs older than a fixed cutoff time get a delay
    if (firstInstallTime > 0 && firstInstallTime < 1452019538000L)
    {
      // Delay equals time since install, e.g. installed at 1000 ms and now 4000 ms gives 3000 ms.
      // A clock behind the install time gives 0, as does a failed package lookup, which leaves
      // firstInstallTime at 0.
      long dateDiff = System.currentTimeMillis() - firstInstallTime;
      return dateDiff >= 0 ? dateDiff : 0;
    }

    return 0;
  }

  @Override
  public void setUserData(final ApplicationContext context)
  {
    super.setUserData(context);
    if(Api.getInstance(context).getShouldFetchFbPersonalData() && FBUtils.getInstance().isLoggedIn())
      FBUtils.getInstance().getMeDetails(new OnActionListener<JSONObject>()
      {
        @Override
        public void onComplete(JSONObject data)
        {
          // Cleared before the data is inspected, so the fetch runs once even when data is null or
          // fields fail to parse.
          Api.getInstance(context).setShouldFetchFbPersonalData(false);
          UserSettings userSettings = Appodeal.getUserSettings(context);
          if(data != null)
          {
            if(data.has("gender"))
            {
              try
              {
                logFacebookMessage("Setting user gender: " + data.getString("gender"));
                // Any gender value other than exactly "male" or "female" maps to OTHER.
                if(TextUtils.equals(data.getString("gender"), "male"))
                  userSettings.setGender(UserSettings.Gender.MALE);
                else if(TextUtils.equals(data.getString("gender"), "female"))
                  userSettings.setGender(UserSettings.Gender.FEMALE);
                else
                  userSettings.setGender(UserSettings.Gender.OTHER);
              }
              catch(JSONException e){ e.printStackTrace(); }
            }
            if(data.has("id"))
            {
              // Each field has its own try block, so a bad gender value does not stop the id or
              // age from being set.
              try
              {
                logFacebookMessage("Setting user fb id: " + data.getString("id"));
                userSettings.setFacebookId(data.getString("id"));
              }
              catch(JSONException e){ e.printStackTrace(); }
            }
            if(data.has("age_range"))
            {
              try
              {
                // Age is set only for an exact range: {min:21, max:21} sets 21, while {min:18,
                // max:20} or a min of 0 sets nothing.
                if(data.getJSONObject("age_range").has("min") && data.getJSONObject("age_range").has("max") &&
                    data.getJSONObject("age_range").getInt("min") > 0 && data.getJSONObject("age_range").getInt("min") == data.getJSONObject("age_range").getInt("max"))
                {
                  logFacebookMessage("Setting user age: " + data.getJSONObject("age_range").getInt("min"));
                  userSettings.setAge(data.getJSONObject("age_range").getInt("min"));
                }
              }
              catch(JSONException e){ e.printStackTrace(); }
            }
          }
        }
      });
  }

  private void logFacebookMessage(String message)
  {
    Log.d("facebook| " + AppUtils.class.getSimpleName(), message);
  }

  /**
   * Always returns null.
   */
  public static String generateAbTesting(Context context)
  {
    return null;
  }
}
