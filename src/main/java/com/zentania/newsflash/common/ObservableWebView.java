/*
 * A WebView that forwards each scroll change to one optional callback, can refuse long presses,
 * always reports itself opaque and measures content height by its scroll range.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {
	
	private OnScrollChangedCallback scrollCallback;
	private boolean longClickable = true;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs after super, so the new offsets are already applied when the callback reads the
        // view.
        if (scrollCallback != null) {
        	scrollCallback.onScroll(l, t, oldl, oldt);
        }
    }
    
    @Override
    public void setLongClickable(boolean longClickable) {
    	// Only stores the flag and does not call super, so the view's own long-clickable state
    	// stays unchanged while performLongClick reads this field instead.
    	this.longClickable = longClickable;
    }
    
    @Override
    public boolean performLongClick()
    {
    	if (longClickable) {
    		return super.performLongClick();
    	} else {
    		// Returning true reports the long press as handled, so nothing else reacts to it.
    		return true;
    	}
    }
    
    // Public Methods
	
	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		this.scrollCallback = callback;
	}
	
	@Override
	public boolean isOpaque () {
		return true;
	}
	
    @Override
    public int getContentHeight() {
        // Returns the view's vertical scroll range, in the same units as the offsets sent to
        // onScroll.
        return computeVerticalScrollRange();
    }
	
	
	// Inner and Anonymous Classes
	
	public static interface OnScrollChangedCallback {
		public void onScroll(int l, int t, int oldl, int oldt);
	}
}
