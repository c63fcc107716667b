/*
 * SwipeRefreshLayout asks canChildScrollUp whether its content can still scroll up before it lets
 * a downward pull start a refresh. Here an optional callback can supply that answer.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A drop-in replacement for <code>SwipeRefreshLayout</code> that exposes
 * the canChildScrollUp() method of SwipeRefreshLayout as a callback.
 *
 */
public class ExtendedSwipeRefreshLayout extends SwipeRefreshLayout {

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public ExtendedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ExtendedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    /**
     * When a callback is set, its result alone decides. Without one, the framework's own check of
     * the child view is used.
     */
    @Override
    public boolean canChildScrollUp() {
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    public interface CanChildScrollUpCallback {
        public boolean canSwipeRefreshChildScrollUp();
    }
}
