/*
 * A ViewPager whose swipe paging can be switched off; paging starts enabled.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtendedViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When paging is disabled, both methods return false without calling ViewPager, so swipes
     * neither turn pages nor are intercepted from child views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return pagingEnabled ? super.onTouchEvent(e) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return pagingEnabled ? super.onInterceptTouchEvent(e) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
