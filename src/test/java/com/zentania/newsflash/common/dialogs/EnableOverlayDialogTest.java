package com.zentania.newsflash.common.dialogs;

import static com.zentania.newsflash.common.dialogs.DialogTests.activity;
import static com.zentania.newsflash.common.dialogs.DialogTests.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.zentania.newsflash.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EnableOverlayDialogTest {

    private int approved;
    private int cancelled;

    private final IOnDialogResult result = new IOnDialogResult() {
        public void onApprove() { approved++; }
        public void onCancel() { cancelled++; }
    };

    /** Its caller, Common.showEnableFloatingNotificationsDialog, is package-private. */
    private EnableOverlayDialog prompt(Activity activity) throws Exception {
        // Common lives in another package and this method isn't public, so it is reached by
        // reflection. It is static, hence the null target.
        Method show = Common.class.getDeclaredMethod("showEnableFloatingNotificationsDialog",
                Activity.class, int.class, IOnDialogResult.class);
        show.setAccessible(true);
        return (EnableOverlayDialog) show.invoke(null, activity, 0, result);
    }

    @Test
    public void givePermissionApprovesAndBackCancels() throws Exception {
        Activity activity = activity();
        EnableOverlayDialog dialog = prompt(activity);
        // Give permission must approve once, close the dialog and open the overlay-permission
        // settings screen.
        click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, approved);
        assertEquals(0, cancelled);
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        dialog = prompt(activity);
        // Only a key-down event is sent, and that alone must cancel the dialog.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, approved);
        // Back counts as a cancel, not an approve. The counts add up over both prompts.
        assertEquals(1, cancelled);
        assertFalse(dialog.isShowing());
    }
}
