/*
 * A settings row that shows a label read from its SettingsItem XML attributes, with setters for
 * the label text and for the separator's visibility. The views with ids label and separator must
 * already be children when these run. ButtonItem arranges this by inflating its layout before
 * calling init.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zentania.newsflash.R;

public class SettingsItem extends LinearLayout {
    /**
     * This constructor does not call init, so no label is applied.
     */
    public SettingsItem(Context context) {
        super(context);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Reads index 0 of the SettingsItem styleable as the label and recycles the TypedArray even if
     * reading throws. A missing attribute gives null, which the TextView shows as empty.
     */
    protected void init(AttributeSet attrs) {
        int labelIndex = 0;
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItem, 0, 0);
        String label;
        try {
            label = ta.getString(labelIndex);
        } finally {
            ta.recycle();
        }
        AppCompatTextView vLabel = (AppCompatTextView) findViewById(com.floaters.b4f.R.id.label);
        vLabel.setText(label);
    }

    public void setText(CharSequence text) {
        AppCompatTextView vLabel = (AppCompatTextView) findViewById(com.floaters.b4f.R.id.label);
        vLabel.setText(text);
    }

    public void setSeparatorVisibility(int visibility) {
        findViewById(com.floaters.b4f.R.id.separator).setVisibility(visibility);
    }
}
