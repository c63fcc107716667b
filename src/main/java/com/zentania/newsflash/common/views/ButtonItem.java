/*
 * A settings row whose views come from the button_item layout; it inherits label handling from
 * SettingsItem and only supplies which layout to inflate.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.floaters.b4f.R;

public class ButtonItem extends SettingsItem {

    public ButtonItem(Context context) {
        super(context);
    }

    public ButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Inflation must come first because the parent's init looks up the label view among the
        // newly added children.
        inflate(getContext(), R.layout.button_item, this);
        super.init(attrs);
    }

}
