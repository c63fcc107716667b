/*
 * Draws nothing and exists only to watch its own size. Each size change is stored, posted to an
 * optional listener, and copied onto the layout params of an optional second view so that view
 * takes the same dimensions. The listener and the target view are independent, and both may be
 * set.
 */
package com.zentania.newsflash.common.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view that does nothing but report when it changes size.
 *
 */
public class SizeReportingView extends View {

    private OnSizeChangedListener sizeChangedListener;

    private int width;
    private int height;

    /**
     * The view whose layout params mirror this view's size. It needs layout params, which it has
     * once it sits in a parent, before a size change arrives.
     */
    private View autoResizeView;

    public SizeReportingView(Context context) {
        super(context);
    }

    public SizeReportingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeReportingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SizeReportingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The empty override skips all drawing, background included, so the view stays invisible while
     * still taking part in layout.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        if (sizeChangedListener != null) {
            // Posting defers the callback until after the current layout pass, so the listener may
            // change layout without doing it inside onSizeChanged. The arguments are the final
            // copies captured here.
            post(new Runnable() {
                @Override
                public void run() {
                    sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
                }
            });
        }
        if (autoResizeView != null) {
            ViewGroup.LayoutParams params = autoResizeView.getLayoutParams();
            // Params are written and a layout requested only when a dimension differs. For
            // example, 300x200 params with a 300x200 change trigger no relayout.
            if (params.width != w || params.height != h) {
                params.height = h;
                params.width = w;
                autoResizeView.requestLayout();
            }
        }
    }

    /**
     * Sets the view to auto resize.
     */
    public void setViewToAutoResize(View view) {
        autoResizeView = view;
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
