package com.zentania.newsflash.common.dialogs;

import static com.zentania.newsflash.common.dialogs.DialogTests.activity;
import static com.zentania.newsflash.common.dialogs.DialogTests.click;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubblePropertiesDialogTest {

    private static BubblePropertiesDialog showWith(Activity activity, int size, int transparency) {
        BubblePropertiesDialog dialog = new BubblePropertiesDialog(activity);
        dialog.showDlg();
        ((SeekBar) dialog.findViewById(R.id.sizeSeekBar)).setProgress(size);
        ((SeekBar) dialog.findViewById(R.id.transparencySeekBar)).setProgress(transparency);
        return dialog;
    }

    @Test
    public void saveStoresSizeAndTransparencyAndCancelStoresNothing() {
        Activity activity = activity();
        Api api = Api.getInstance(ApplicationContext.get(activity));

        // Size 80 and transparency 50.
        BubblePropertiesDialog dialog = showWith(activity, 80, 50);
        // The label follows the bar as it moves, before any button is pressed.
        assertEquals("Transparency: 50%", ((TextView) dialog.findViewById(R.id.transparencySliderText)).getText().toString());
        click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(80, api.getBubbleSize());
        // 50% transparency is stored as icon opacity 128, not as the percent.
        assertEquals(128, api.getIconOpacity());

        // Cancel after moving both bars must leave the saved values as they were.
        click(showWith(activity, 10, 90).getDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(80, api.getBubbleSize());
        assertEquals(128, api.getIconOpacity());
    }
}
