package com.zentania.newsflash.common.dialogs;

import static com.zentania.newsflash.common.dialogs.DialogTests.activity;
import static com.zentania.newsflash.common.dialogs.DialogTests.click;
import static com.zentania.newsflash.common.dialogs.DialogTests.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    @Test
    public void updateShowsOnceInThreeHoursAndWhatsNewShowsTheNotes() throws Exception {
        Activity activity = activity();
        Api api = Api.getInstance(ApplicationContext.get(activity));
        // A version above the installed one, so an update is due.
        api.setUpdateDialogVersion("99.0");

        api.showUpdateDialogIfNeeded(activity);
        AlertDialog update = latest();
        assertTrue(update.isShowing());
        assertEquals(activity.getString(R.string.update_available, activity.getString(R.string.app_name)),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // Showing the dialog stamps the time, which starts the three-hour wait.
        assertTrue(api.getLastUpdateMessageTime() > 0);
        click(update, AlertDialog.BUTTON_NEGATIVE);
        // Within three hours a second call shows nothing new, so the latest dialog is still the
        // first one.
        api.showUpdateDialogIfNeeded(activity);
        assertSame(update, latest());

        // its caller Api.showWhatsNew is package-private
        api.setShowWhatsNew(true);
        Method showWhatsNew = Api.class.getDeclaredMethod("showWhatsNew", Activity.class);
        showWhatsNew.setAccessible(true);
        showWhatsNew.invoke(api, activity);
        assertTrue(latest().isShowing());
        assertTrue(((TextView) latest().findViewById(R.id.txt)).getText().toString().startsWith("New in this version"));
    }
}
