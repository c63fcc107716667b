/*
 * A settings row that contains a switch. init inflates the switch layout into the row and makes
 * the whole row drive the switch by forwarding its touches. The checked state is read and written
 * directly on the switch. setChecked changes the state without notifying the stored listener,
 * while setOnCheckedChangeListener both stores and installs it.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.floaters.b4f.R;

/**
 * A settings item with a switch button attached to it.
 *
 */
public class SwitchItem extends SettingsItem {

    /**
     * Kept so that setChecked can reinstall the listener after its silent update.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public SwitchItem(Context context) {
        super(context);
    }

    public SwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.switch_item, this);
        // forward all touches to the switch button
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Moving the event to (0, 0) puts it inside the switch's bounds wherever the row
                // was touched, so the switch treats every tap as its own. Returning true keeps the
                // row from handling the touch itself.
                event.setLocation(0, 0);
                findViewById(R.id.btnSwitch).onTouchEvent(event);
                return true;
            }
        });
        // disable internal state save
        findViewById(R.id.btnSwitch).setSaveEnabled(false);
        // Runs after the inflation and the touch setup, so the switch is already a child when the
        // base initialisation runs.
        super.init(attrs);
    }

    public boolean isChecked() {
        return ((SwitchCompat)findViewById(R.id.btnSwitch)).isChecked();
    }

    /**
     * Detaches the listener for the update so that a programmatic call such as setChecked(true)
     * does not report itself as a user toggle, then reattaches it.
     */
    public void setChecked(boolean check) {
        ((SwitchCompat)findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(null);
        ((SwitchCompat)findViewById(R.id.btnSwitch)).setChecked(check);
        ((SwitchCompat)findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        ((SwitchCompat)findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(checkedChangeListener);
    }
}
