// Stand-in for EnhancedListView (de.timroes): a ListView whose rows, once enableSwipeToDismiss is called,
// can be swiped sideways (over a third of the list's width) to hand their position to the dismiss
// callback. There is no undo popup: an Undoable returned by the callback is not used.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class EnhancedListView extends ListView {
    public interface OnDismissCallback {
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public static abstract class Undoable {
    }

    private OnDismissCallback dismissCallback;
    private boolean swipeEnabled;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;

    public EnhancedListView(Context context) {
        super(context);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EnhancedListView setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
        return this;
    }

    public EnhancedListView enableSwipeToDismiss() {
        swipeEnabled = true;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeEnabled && dismissCallback != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    downPosition = pointToPosition((int) downX, (int) downY);
                    break;
                case MotionEvent.ACTION_UP:
                    float dx = Math.abs(ev.getX() - downX);
                    final int position = downPosition;
                    downPosition = INVALID_POSITION;
                    if (position != INVALID_POSITION && dx > getWidth() / 3f && dx > 2 * Math.abs(ev.getY() - downY)) {
                        // The callback runs on a later pass with no slide-out or collapse
                        // animation, unlike the library.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                dismissCallback.onDismiss(EnhancedListView.this, position);
                            }
                        });
                        // A swipe is not a tap: the list sees it cancelled.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        boolean handled = super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return handled;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    downPosition = INVALID_POSITION;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
