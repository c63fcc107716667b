package com.zentania.newsflash.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section on top drawn over the first rows, and pushes it
 * up as the next header arrives. Rows are section headers when their view type is pinned by a
 * PinnedSectionListAdapter; with any other adapter this is a plain ListView.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The caller's listener. The list's own scrollListener stays registered on super and forwards
     * every call to it.
     */
    private OnScrollListener userScrollListener;
    private ListAdapter observedAdapter;
    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetPinned();
        }

        @Override
        public void onInvalidated() {
            resetPinned();
        }
    };

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinned(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Goes to super, because the override below only stores the caller's listener.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its changes no longer reset the pinned header.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
            observedAdapter = null;
        }
        // Cleared so a header built from the previous adapter is never drawn over the new one.
        resetPinned();
        super.setAdapter(adapter);
        // Only pinned adapters are observed; any other adapter is never registered.
        if (adapter instanceof PinnedSectionListAdapter) {
            observedAdapter = adapter;
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter when header or footer views are added, so the wrapped adapter
        // is checked.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void resetPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        pinnedOffset = 0;
    }

    private void updatePinned(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        int headers = getHeaderViewsCount();
        // The adapter position of the first visible row, without list header views. With 2 header
        // views and firstVisibleItem 5, it is 3.
        int first = firstVisibleItem - headers;
        if (adapter == null || visibleItemCount == 0 || first < 0 || first >= adapter.getCount()) {
            resetPinned();
            return;
        }

        // the section of the first visible row
        int section = -1;
        // Walks back to the nearest pinned row at or above the first visible row. This may scan
        // the whole list when there is none.
        for (int i = first; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // No header above the first row, so nothing is pinned.
        if (section < 0) {
            resetPinned();
            return;
        }
        // The view is rebuilt only when the section changes or after a reset.
        if (section != pinnedPosition || pinnedView == null) {
            createPinnedView(adapter, section);
        }

        // the next section's header pushes this one up
        pinnedOffset = 0;
        for (int i = first + 1; i < first + visibleItemCount && i < adapter.getCount(); i++) {
            if (isPinned(adapter, i)) {
                // Converts the adapter position to a child index. With 1 header view,
                // firstVisibleItem 4 and i 5, this is child 2.
                View next = getChildAt(i + headers - firstVisibleItem);
                if (next != null && next.getTop() < pinnedView.getHeight()) {
                    // Negative, so the pinned header is shifted up: next top 30 and height 50 give
                    // -20.
                    pinnedOffset = next.getTop() - pinnedView.getHeight();
                }
                break;
            }
        }
        invalidate();
    }

    private void createPinnedView(PinnedSectionListAdapter adapter, int position) {
        // Built fresh without a convertView. It gets the list's width inside the padding and an
        // unlimited height.
        View view = adapter.getView(position, null, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        pinnedView = view;
        pinnedPosition = position;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A new size can change the header's width, so the header is rebuilt.
        if (changed) {
            resetPinned();
            updatePinned(getFirstVisiblePosition(), getChildCount());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows, so it covers them.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
