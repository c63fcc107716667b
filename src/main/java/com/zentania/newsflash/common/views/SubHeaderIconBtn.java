/*
 * An image button whose icon grows by 20% while pressed. Drawable-state changes keep a pressed
 * flag in sync, and drawing scales the canvas by that flag about the view's centre.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon button
 *
 */
public class SubHeaderIconBtn extends ImageView {

    /**
     * The pressed state cached from the last drawable-state change; draw reads this flag rather
     * than asking the view.
     */
    protected boolean pressed;

    public SubHeaderIconBtn(Context context) {
        super(context);
    }

    public SubHeaderIconBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubHeaderIconBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubHeaderIconBtn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Scans the current drawable states for state_pressed and redraws only when the cached
        // flag flips, for example on finger down and again on release.
        boolean invalidate = false;
        boolean pressed = false;
        final int[] state = getDrawableState();
        final int N = state.length;
        for (int i = 0; i < N; i++) {
            switch (state[i]) {
                case android.R.attr.state_pressed:
                    pressed = true;
                    invalidate();
                    break;
            }
        }
        if (pressed != this.pressed) {
            this.pressed = pressed;
            invalidate = true;
        }
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The save/restore pair brackets the scale, so it does not leak into whatever the canvas
        // draws after this view.
        canvas.save();
        if (pressed) {
            // Pressed icons are drawn 20% larger about the view's centre, e.g. a 40x40 view
            // scales around (20, 20).
            canvas.scale(1.2f, 1.2f, getWidth()/2, getHeight()/2);
        }
        super.draw(canvas);
        canvas.restore();
    }
}
