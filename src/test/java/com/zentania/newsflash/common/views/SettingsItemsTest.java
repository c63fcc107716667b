package com.zentania.newsflash.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.floaters.b4f.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsItemsTest {

    private int changes;

    /**
     * Depth-first; a SettingsItem is taken whole and its own children are not searched.
     */
    private static void collect(View view, List<SettingsItem> items) {
        if (view instanceof SettingsItem) {
            items.add((SettingsItem) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), inside the row, 50 ms apart, read as a tap; idling then runs
        // what the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsShowTheirLabelsAndATapOnARowTogglesItsSwitch() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.settings);
        List<SettingsItem> rows = new ArrayList<SettingsItem>();
        collect(activity.findViewById(android.R.id.content), rows);
        SwitchItem firstSwitch = null;
        boolean hasButton = false;
        for (SettingsItem row : rows) {
            // Every row, of any kind, must show a non-empty label.
            assertFalse(TextUtils.isEmpty(((TextView) row.findViewById(R.id.label)).getText()));
            if (firstSwitch == null && row instanceof SwitchItem) firstSwitch = (SwitchItem) row;
            hasButton |= row instanceof ButtonItem;
        }
        assertTrue(hasButton);

        firstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                changes++;
            }
        });
        // Only the tap below may reach the listener; turning the switch on from code does not
        // count.
        firstSwitch.setChecked(true);
        assertTrue(firstSwitch.isChecked());
        assertEquals(0, changes);
        // The tap lands on the row, not on the switch itself, and must still toggle it.
        tap(firstSwitch);
        assertFalse(firstSwitch.isChecked());
        assertEquals(1, changes);
    }
}
