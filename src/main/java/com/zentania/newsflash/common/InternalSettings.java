package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.dialogs.AppPromoDialog;
import com.zentania.newsflash.common.dialogs.BubblePropertiesDialog;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.fb.OnLoginListener;
import com.zentania.newsflash.common.views.SettingsItem;
import com.zentania.newsflash.common.views.SwitchItem;
import com.zentania.sdk.ZentaniaActivities;

import java.util.Set;

/**
 * The settings screen: one row for each option Api keeps. AddProvidersBroadcastReceiver opens it
 * with the extras "providers" and "addChannels" to show the channel chooser at once.
 */
public class InternalSettings extends ZentaniaActivities.AppCompatActivity
{
  /**
   * True only while the settings screen is between onResume and onPause.
   */
  private static boolean shown = false;

  /** Sound codes 1-4 are built in; 5 is the custom sound picked by the user. */
  private static final int CUSTOM_SOUND = 5;
  /**
   * Each index matches the same position in settings_frequency_names, so both must keep the same
   * length and order. The values are milliseconds; index 2 stores 5 * 60000 = 300000.
   */
  private static final long[] FREQUENCIES = { 0, DateUtils.MINUTE_IN_MILLIS, 5 * DateUtils.MINUTE_IN_MILLIS,
      15 * DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS };
  /**
   * Matches settings_sort_names by position: row 0 stores 1 and row 1 stores 2. Any stored value
   * other than 2 shows as row 0.
   */
  private static final int[] SORT_TYPES = { 1, 2 };

  protected ApplicationContext appContext;
  protected Api api;
  private boolean previewing;

  public static boolean isShown()
  {
    return shown;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    appContext = ApplicationContext.get(this);
    api = Api.getInstance(appContext);
    setContentView(R.layout.settings);
    setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
    setTitle(R.string.settings_title);

    bindSwitch(R.id.set_show_notifications, api.getShouldShowNotifications());
    bindSwitch(R.id.set_use_bubble, api.getShouldUseZentania());
    bindSwitch(R.id.set_notification_text, api.getShouldShowNotificationText());
    bindSwitch(R.id.set_bubble_badge, api.getShouldShowBubbleBadge());
    bindSwitch(R.id.set_lock_screen, api.getShouldShowOnLockScreen());
    bindSwitch(R.id.set_sound, api.getShouldSoundNotification());
    bindSwitch(R.id.set_vibrate, api.getShouldVibrate());
    bindSwitch(R.id.set_override_ringer, api.getShouldOverrideRingerMode());
    bindSwitch(R.id.set_article_images, api.getShouldShowArticleImages());
    bindSwitch(R.id.set_internal_browser, api.getShouldUseInternalBrowser());
    bindSwitch(R.id.set_offer_channels, api.getShouldOfferProviders());

    int[] buttons = { R.id.set_bubble_properties, R.id.set_sound_choice, R.id.set_volume, R.id.set_frequency,
        R.id.set_sort, R.id.set_channels, R.id.set_facebook, R.id.set_test_notification, R.id.set_promo };
    // Each listener captures its own final id, so every row reaches onButton with its own id.
    for (final int id : buttons)
    {
      findViewById(id).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onButton(id);
        }
      });
    }
    // Hidden rows keep their listeners but cannot be tapped.
    if (!SharedAppUtils.get().canUserChooseProviders(appContext))
      findViewById(R.id.set_channels).setVisibility(View.GONE);
    if (!Common.isFbSupported())
      findViewById(R.id.set_facebook).setVisibility(View.GONE);

    handleExtras(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    handleExtras(intent);
  }

  private void handleExtras(Intent intent)
  {
    if (intent != null && intent.getBooleanExtra("providers", false))
    {
      // Read before the extras are removed below.
      boolean addChannels = intent.getBooleanExtra("addChannels", false);
      // Handled once, not again after a restart.
      intent.removeExtra("providers");
      intent.removeExtra("addChannels");
      new ProviderSelection(this, SharedAppUtils.get().shouldDisplayLocalChannels(), addChannels).showDlg();
    }
  }

  private void bindSwitch(final int id, boolean checked)
  {
    SwitchItem item = (SwitchItem) findViewById(id);
    // The saved value is set before the listener is attached, so loading the screen writes nothing
    // back to Api.
    item.setChecked(checked);
    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        onSwitch(id, isChecked);
      }
    });
  }

  private void onSwitch(int id, boolean on)
  {
    switch (id)
    {
      case R.id.set_show_notifications:
        api.setShouldShowNotifications(on);
        break;
      case R.id.set_use_bubble:
        api.setShouldUseZentania(on);
        // The setting is saved even without overlay permission; the dialog only asks for that
        // permission.
        if (on && !Utils.canDrawOverlays(this))
          Common.showEnableFloatingNotificationsDialog(this, 0, null);
        break;
      case R.id.set_notification_text:
        api.setShouldShowNotificationText(on);
        break;
      case R.id.set_bubble_badge:
        api.setShouldShowBubbleBadge(on);
        break;
      case R.id.set_lock_screen:
        api.setShouldShowOnLockScreen(on);
        break;
      case R.id.set_sound:
        api.setShouldSoundNotification(on);
        break;
      case R.id.set_vibrate:
        api.setShouldVibrate(on);
        break;
      case R.id.set_override_ringer:
        api.setShouldOverrideRingerMode(on);
        break;
      case R.id.set_article_images:
        api.setShouldShowArticleImages(on);
        break;
      case R.id.set_internal_browser:
        api.setShouldUseInternalBrowser(on);
        break;
      case R.id.set_offer_channels:
        api.setShouldOfferProviders(on);
        break;
    }
  }

  private void onButton(int id)
  {
    switch (id)
    {
      case R.id.set_bubble_properties:
        new BubblePropertiesDialog(this).showDlg();
        break;
      case R.id.set_sound_choice:
        chooseSound();
        break;
      case R.id.set_volume:
        chooseVolume();
        break;
      case R.id.set_frequency:
        // Stays -1, so no row is checked, when the stored frequency is not one of FREQUENCIES.
        int checked = -1;
        for (int i = 0; i < FREQUENCIES.length; i++)
          if (FREQUENCIES[i] == api.getNotificationFrequency())
            checked = i;
        showChoice(R.string.settings_frequency, R.array.settings_frequency_names, checked, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // which is the tapped row, and it indexes FREQUENCIES directly.
            api.setNotificationFrequency(FREQUENCIES[which]);
            dialog.dismiss();
            refreshRows();
          }
        });
        break;
      case R.id.set_sort:
        showChoice(R.string.settings_sort, R.array.settings_sort_names, api.getArticlesSortType() == 2 ? 1 : 0, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            api.setArticlesSortType(SORT_TYPES[which]);
            dialog.dismiss();
            refreshRows();
          }
        });
        break;
      case R.id.set_channels:
        new ProviderSelection(this, SharedAppUtils.get().shouldDisplayLocalChannels(), true).showDlg();
        break;
      case R.id.set_facebook:
        if (FBUtils.getInstance().isLoggedIn())
        {
          FBUtils.getInstance().logout();
          refreshRows();
        }
        else
          FBUtils.getInstance().showLoginDialog(this, getString(R.string.settings_facebook_connect_message), new OnLoginListener()
          {
            @Override
            public void onLogin(Set<String> permissions)
            {
              SharedAppUtils.get().setUserData(appContext);
              refreshRows();
            }
          });
        break;
      case R.id.set_test_notification:
        Common.generateTestArticle(appContext);
        break;
      case R.id.set_promo:
        new AppPromoDialog(this).showDlg();
        break;
    }
  }

  private void chooseSound()
  {
    int code = api.getSoundCode();
    // Sound codes start at 1 and list rows at 0, so code 3 checks row 2. The dismiss listener is
    // added after the dialog is shown, which still catches every later dismissal.
    showChoice(R.string.settings_sound_choice, R.array.settings_sound_names, code - 1, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // A built-in sound is saved and previewed while the dialog stays open, so several can be
        // tried. Dismissing the dialog stops the preview.
        int code = which + 1;
        if (code == CUSTOM_SOUND)
        {
          // The picked sound arrives in onActivityResult.
          dialog.dismiss();
          api.pickSound(InternalSettings.this);
          return;
        }
        api.setSoundCode(code);
        preview(code);
        refreshRows();
      }
    }).setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        stopPreview();
      }
    });
  }

  private void chooseVolume()
  {
    final SeekBar seekBar = new SeekBar(this);
    // The bar covers 0-99; a stored level above 99 shows as 99.
    seekBar.setMax(99);
    seekBar.setProgress(Math.min(api.getVolumeLevel(), 99));
    // 24 dp on each side, converted to pixels for the screen density.
    int padding = (int) Utils.convertDpToPx(24, this);
    seekBar.setPadding(padding, padding, padding, padding);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Releasing the thumb saves the level and previews it at once. OK saves the same value
        // again, so closing the dialog another way still keeps what was released.
        api.setVolumeLevel(seekBar.getProgress());
        preview(api.getSoundCode());
      }
    });
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.settings_volume)
        .setView(seekBar)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            api.setVolumeLevel(seekBar.getProgress());
            refreshRows();
          }
        })
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        stopPreview();
      }
    });
    showDialog(dialog);
  }

  /**
   * Returns the dialog after showing it, so a caller can still add a dismiss listener.
   */
  private AlertDialog showChoice(int title, int items, int checked, DialogInterface.OnClickListener listener)
  {
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setSingleChoiceItems(items, checked, listener)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    showDialog(dialog);
    return dialog;
  }

  private void showDialog(AlertDialog dialog)
  {
    makeDialogZentaniaCompatible(dialog);
    dialog.show();
  }

  private void preview(int soundCode)
  {
    // Marks that a preview was started, so stopPreview sends a stop only after one.
    previewing = true;
    // AlarmPlayer takes the sound code as the intent action. stopPreview sends "-1" as the action.
    startService(new Intent(this, AlarmPlayer.class).setAction(String.valueOf(soundCode)));
  }

  private void stopPreview()
  {
    if (previewing)
    {
      previewing = false;
      startService(new Intent(this, AlarmPlayer.class).setAction("-1"));
    }
  }

  /**
   * Shows the current values in the labels of the button rows.
   */
  protected void refreshRows()
  {
    String[] sounds = getResources().getStringArray(R.array.settings_sound_names);
    int code = api.getSoundCode();
    // The label part is blank when the code lies outside 1 to the number of sound names.
    setLabel(R.id.set_sound_choice, getString(R.string.settings_sound_choice) + ": " + (code >= 1 && code <= sounds.length ? sounds[code - 1] : ""));
    setLabel(R.id.set_volume, getString(R.string.settings_volume) + ": " + Math.min(api.getVolumeLevel(), 99));
    String[] frequencies = getResources().getStringArray(R.array.settings_frequency_names);
    String frequency = "";
    // The label part stays blank when the stored frequency is not in FREQUENCIES.
    for (int i = 0; i < FREQUENCIES.length; i++)
      if (FREQUENCIES[i] == api.getNotificationFrequency())
        frequency = frequencies[i];
    setLabel(R.id.set_frequency, getString(R.string.settings_frequency) + ": " + frequency);
    setLabel(R.id.set_sort, getString(R.string.settings_sort) + ": " + getResources().getStringArray(R.array.settings_sort_names)[api.getArticlesSortType() == 2 ? 1 : 0]);
    setLabel(R.id.set_facebook, getString(FBUtils.getInstance().isLoggedIn() ? R.string.settings_facebook_logout : R.string.settings_facebook_login));
  }

  private void setLabel(int id, String text)
  {
    ((SettingsItem) findViewById(id)).setText(text);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1 is Api.pickSound's ringtone picker.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
    {
      Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      if (uri != null)
      {
        // The uri is saved before the code switches to the custom sound, so that code always has a
        // sound to point to.
        api.setCustomSound(uri);
        api.setSoundCode(CUSTOM_SOUND);
      }
    }
    // Every result also goes to FBUtils, whatever its request code.
    FBUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    refreshRows();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Analytics.getInstance(appContext).activityStart(this);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Analytics.getInstance(appContext).activityStop(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    shown = true;
    Analytics.getInstance(appContext).activityResume(this);
    // Refreshed on every resume, so the labels also show changes made while the screen was hidden.
    refreshRows();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    shown = false;
    Analytics.getInstance(appContext).activityPause(this);
    // Leaving the screen stops any preview still playing.
    stopPreview();
  }
}
