package com.zentania.newsflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.AlarmPlayer;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.fb.FBUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Api api;

    @Before
    public void setUp() throws Exception {
        // The app's singletons live in statics that outlive one test's Application, so they are
        // reset before Api is fetched for this one.
        MainScreenTest.resetSingletons();
        api = Api.getInstance(ApplicationContext.get(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSettingChangedInSettingsIsReadBackByApi() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Vibration starts off, so the single click below must turn it on and Api must see the
        // change.
        assertFalse(api.getShouldVibrate());

        settings.findViewById(R.id.set_vibrate).findViewById(R.id.btnSwitch).performClick();
        assertTrue(((CompoundButton) settings.findViewById(R.id.set_vibrate).findViewById(R.id.btnSwitch)).isChecked());
        assertTrue(api.getShouldVibrate());

        // Signed out, the Facebook row asks to connect in one sentence.
        settings.findViewById(R.id.set_facebook).performClick();
        // The dialog is shown through the main looper, so the looper is run before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect to Facebook to follow pages and see your notifications.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Connecting signs in, and no failure shows (the profile is not fetched: no Graph server here).
        api.setShouldFetchFbPersonalData(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the sign-in and the dialog's dismissal before either is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FBUtils.getInstance().isLoggedIn());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Signs back out so the signed-in state of the FBUtils singleton does not carry into other
        // tests.
        FBUtils.getInstance().logout();
    }

    @Test
    public void soundPreviewsReleaseThePlayerTheyReplaceAndAnEarlyStopEndsCleanly() {
        // the service as the settings start it: a preview of sound 1, then of sound 2
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player created is collected here, so the first preview's player can still be
        // checked after it was replaced.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The intent's action names the sound. The start ids 1 and 2 make these two starts of one
        // service.
        ServiceController<AlarmPlayer> preview = Robolectric.buildService(AlarmPlayer.class, new Intent("1")).create().startCommand(0, 1);
        preview.withIntent(new Intent("2")).startCommand(0, 2);
        assertEquals(2, players.size());
        // Replacing a preview must release the older player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // a stop while nothing has played, then the service's end
        Robolectric.buildService(AlarmPlayer.class, new Intent("-1")).create().startCommand(0, 1).destroy();
    }

    @Test
    public void theAddChannelsExtrasOpenTheChannelChooser() {
        // Both extras together open the chooser as soon as the activity is set up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class)
                .putExtra("providers", true).putExtra("addChannels", true);
        Robolectric.buildActivity(Settings.class, intent).setup();
        assertTrue(ProviderSelection.isShown());
    }

    @Test
    public void thePromoDialogOpensTheStoreLink() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.set_promo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The store link ends with the same package as the app's R class.
        assertTrue(opened.getDataString().endsWith("com.floaters.b4f"));
    }
}
