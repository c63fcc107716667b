/*
 * Keeps a header block in step with list scrolling by moving the children of one container between
 * two parents. They sit in an inline header while the list is at its top, and in a collapsing
 * header once the list has scrolled away; there the header's height follows finger drags and
 * flings. Nothing synced happens until all three containers are set, and headerContent's layout
 * height is taken as the header's full open height. dispatchTouchEvent resizes the collapsing
 * header during a drag and keeps the list's top padding at headerPadding plus that height. An
 * internal scroll listener snaps the header fully open or closed with an animation after a fling
 * or when scrolling stops, using the fling velocity that a gesture detector measures from raw
 * coordinates.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.animation.AnimateView;
import com.zentania.sdk.WUtils;

import de.timroes.android.listview.EnhancedListView;

public class ExtendedListView extends EnhancedListView {
    /**
     * collapsingHeader's layout height is the amount it is open, from 0 up to the content's
     * height. inlineHeader and collapsingHeader take turns holding the header children.
     */
    private ViewGroup collapsingHeader, inlineHeader, headerContent;
    private OnScrollListener scrollListener;
    private OnTouchListener touchListener;
    private GestureDetectorCompat gestureDetector;
    private boolean moving;
    private boolean collapsingScrollEnabled;
    /**
     * Per-gesture drag state, filled at ACTION_DOWN and read during moves.
     */
    private DragInfo dragInfo;
    private Context context;
    /**
     * True once the current gesture has turned into a scroll or drag. It is cleared on each
     * ACTION_DOWN and when scrolling goes idle.
     */
    private boolean longPressCancelled;
    private int scrollState;
    /**
     * Last fling velocity from the gesture detector, reset to 0 on ACTION_DOWN. A positive value
     * means a downward fling, which opens the header.
     */
    private float flingVelocityY;
    /**
     * Set when the header moves inline during a drag; while it is set, move events are swallowed
     * in dispatchTouchEvent.
     */
    private boolean headerAtTop;
    /**
     * 3dp in pixels, used as the left, right and base top padding in every setPadding call here.
     */
    private int headerPadding;
    /**
     * View tag key under which setHeaderContent keeps the content's initial layout params.
     */
    public final int headerTagKey = "initial-lp".hashCode();

    public ExtendedListView(Context context) { super(context); init(context); }
    public ExtendedListView(Context context, AttributeSet attrs) { super(context, attrs); init(context);  }
    public ExtendedListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }

    public void setCollapsingHeader(ViewGroup header) { this.collapsingHeader = header; }
    public void setInlineHeader(ViewGroup header) { this.inlineHeader = header; }
    /**
     * Returns the top padding beyond the base headerPadding, which equals the collapsing header
     * height whenever the padding was set here. For example, a header height of 120 gives
     * paddingTop of 3dp+120 and a result of 120.
     */
    public int getAdditionalPaddingTop() { return getPaddingTop() - headerPadding; }
    /**
     * Stores the content's current layout params so useCollapsingHeader can put them back, so the
     * view must already have its params when this is called.
     */
    public void setHeaderContent(ViewGroup content) {
        this.headerContent = content;
        this.headerContent.setTag(headerTagKey, this.headerContent.getLayoutParams());
    }
    /**
     * The caller's listener is only stored here. The internal listener installed in init stays
     * registered with AbsListView and forwards both callbacks to it.
     */
    public void setOnScrollListener(OnScrollListener l) {
        this.scrollListener = l;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse-wheel scrolls arrive as generic motion rather than touch events, so header
        // placement is rechecked in a posted runnable after the list has applied the scroll.
        if (event.getAction() == MotionEvent.ACTION_SCROLL && canUseSyncedScrolling()) {
            post(new Runnable() {
                @Override public void run() { switchHeaderLayoutIfNeeded(); }});
        }
        debugLog("arik onGenericMotionEvent(" + event.getAction() + ")");
        return super.onGenericMotionEvent(event);
    }

    /**
     * The three containers are tested at call time, so setting them afterwards leaves the flag
     * false; set the headers first.
     */
    public void setCollapsingScrollEnabled(boolean collapsingScrollEnabled) {
        debugLog("arik setCollapsingScrollEnabled(" + collapsingScrollEnabled + ")");
        this.collapsingScrollEnabled = collapsingScrollEnabled && canUseSyncedScrolling();
    }

    private void init(Context c) {
        this.context = c;

        headerPadding = (int)Utils.convertDpToPx(3, this.context);

        dragInfo = new DragInfo();
        scrollState = OnScrollListener.SCROLL_STATE_IDLE;
        // Only the fling velocity is kept. The detector receives events only from the collapsing
        // path of dispatchTouchEvent.
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                debugLog("arik fling happened " + velocityY);
                flingVelocityY = velocityY;
                return true;
            }});

        // Registered on the superclass, so the setOnScrollListener override cannot replace it.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            // downTime holds dragInfo.downTime of the gesture whose fling already started a header
            // animation. This lets the idle handler skip a second animation for that gesture.
            long downTime;
            long flingStartTime = 0;
            long flingStartTop = 0;
            int lastFirstVisible = -1;
            boolean animationStarted = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                scrollState = newState;

                switch (newState) {
                    case SCROLL_STATE_FLING:
                        debugLog("arik scroll SCROLL_STATE_FLING");
                        longPressCancelled = true;

                        flingStartTime = System.currentTimeMillis();
                        flingStartTop = 0;
                        lastFirstVisible = -1;

                        // Records the first child's offset below the top padding, so onScroll can
                        // measure pixel movement when the first visible item stays the same; with
                        // no children the offset stays 0.
                        if (getChildCount() > 0) {
                            flingStartTop = getChildAt(0).getTop() - getPaddingTop();
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        debugLog("arik scroll SCROLL_STATE_TOUCH_SCROLL");
                        longPressCancelled = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        longPressCancelled = false;
                        animationStarted = false;
                        debugLog("arik scroll SCROLL_STATE_IDLE");
                        if (canUseSyncedScrolling()) {
                            // Posted so the check runs after this callback returns. It requires
                            // that the list is still idle and not at its top, that the header is
                            // not animating, and that no animation was already started by a fling
                            // of the same gesture. It snaps using the last fling velocity, which
                            // is 0 after a plain drag, so the header goes to the nearer end.
                            ExtendedListView.this.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isScrolledToTop()) {
                                        if (downTime != dragInfo.downTime && collapsingHeader != null && !AnimateView.isAnimating(collapsingHeader)) {
                                            debugLog("arik anim idle direction " + flingVelocityY);
                                            ExtendedListView.this.animateHeaderAfterScroll(flingVelocityY);
                                        }
                                    }
                                }
                            });
                        }
                        break;
                }

                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(absListView, newState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (scrollListener != null) {
                    scrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                if (scrollState == OnScrollListener.SCROLL_STATE_FLING && canUseSyncedScrolling()) {

                    // The first fling callback only records the starting first visible position
                    // and the direction is computed on a later call. animationStarted limits this
                    // to one animation per fling.
                    if (lastFirstVisible == -1) {
                        lastFirstVisible = firstVisibleItem;
                    } else if (!animationStarted && !ExtendedListView.this.isScrolledToTop()){

                        // Positive when the first visible index fell, meaning the list moved
                        // toward its top. For example, lastFirstVisible 5 and firstVisibleItem 3
                        // give 2, which opens the header.
                        int direction = lastFirstVisible - firstVisibleItem;

                        if (totalItemCount > 0 && lastFirstVisible == firstVisibleItem) {
                            // When the first item is unchanged, the first child's pixel shift
                            // since the fling started is used instead. For example, an offset of
                            // 40 at the start and 10 now gives -30, which closes the header.
                            direction = (int)(getChildAt(0).getTop() - getPaddingTop() - flingStartTop);
                        }

                        if (direction == 0) {
                            debugLog("arik anim fling using alternative direction");
                            // The cast truncates, so a velocity between -1 and 1 still yields 0,
                            // which leads to the nearest-end snap.
                            direction = (int)flingVelocityY;
                        }

                        debugLog("arik anim fling direction: " + direction);
                        ExtendedListView.this.animateHeaderAfterScroll(direction);
                        animationStarted = true;
                        // Marks this gesture as handled so the idle handler does not animate
                        // again.
                        downTime = dragInfo.downTime;
                    }

                }
            }
        });
    }

    private boolean canUseSyncedScrolling() {
        return collapsingHeader != null && inlineHeader != null && headerContent != null;
    }

    /**
     * The listener is kept here instead of being passed to View. dispatchTouchEvent calls it only
     * in the collapsing-scroll path, and a true return there skips the list's own dispatch.
     */
    @Override public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override public void cancelLongPress() {
        super.cancelLongPress();
        longPressCancelled = true;
    }

    /**
     * Lets item click handling tell whether the current gesture became a scroll, a drag or a
     * cancelled press.
     */
    public boolean isLongPressCancelled() {
        return longPressCancelled;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean superReturn = false;

        // A release on an ad item outside of its button is turned into a cancel.
        if (ev.getAction() == MotionEvent.ACTION_UP && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Raw screen coordinates are compared with each child's global visible rect. Only
            // children with the ad item id that contain a button view are checked.
            int x = Math.round(ev.getRawX()), y = Math.round(ev.getRawY());
            Rect r = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                c.getGlobalVisibleRect(r);
                if (c.getId() == R.id.ad_article_item && r.contains(x, y)) {
                    View v = c.findViewById(R.id.button);
                    if (v != null) v.getGlobalVisibleRect(r);
                    // setAction rewrites this event in place, so every later step here, including
                    // the list's own dispatch, sees ACTION_CANCEL and no click fires.
                    if (v != null && !r.contains(x, y)) ev.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getChildCount() > 0) {
                    debugLog("arik ACTION_DOWN top? " + isScrolledToTop() + " pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop() );
                }
                // Each new gesture clears the long-press flag, the header-at-top lock and the
                // previous fling velocity.
                longPressCancelled = false;
                headerAtTop = false;
                flingVelocityY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // After the header moves inline mid-drag, every following move of that gesture is
                // dropped. The move that finds the first child exactly at the top padding is
                // dropped too, but it clears the lock so later moves pass through.
                if (headerAtTop) {
                    if (getChildAt(0) != null && getChildAt(0).getTop() == getPaddingTop()) {
                        headerAtTop = false;
                        return false;
                    } else {
                        return false;
                    }
                }
                break;
        }

        // A disabled list swallows the event without dispatching it.
        if (!isEnabled()) {
            return superReturn;
        }

        // Without synced headers the event goes straight to the list, skipping the stored touch
        // listener and the gesture detector.
        if (!collapsingScrollEnabled || !canUseSyncedScrolling()) {
            return super.dispatchTouchEvent(ev);
        }

        MotionEvent event = ev;
        boolean scrollStarted = false;

        final float rawY = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragInfo.downTime = ev.getDownTime();
                // listHeight holds the list's own height at the down event, so later moves can
                // be shifted by any change.
                dragInfo.listHeight = getHeight();
                dragInfo.hasChildren = collapsingHeader.getChildCount() > 0;
                dragInfo.passedSlop = false;
                dragInfo.scrollStarted = false;

                final ViewConfiguration vc = ViewConfiguration.get(context);
                dragInfo.touchSlop = vc.getScaledTouchSlop();
                // The list's own slop, read from its private field, replaces the ViewConfiguration
                // value, so the header drag starts at the same distance as the list's own scroll.
                dragInfo.touchSlop = (Integer)Utils.getPrivateFieldUsingReflection(this, AbsListView.class, "mTouchSlop");
                dragInfo.downY = rawY;
                // startHeight is the header height that the drag delta is added to.
                dragInfo.startHeight = collapsingHeader.getLayoutParams().height;

                setMoving(false);
                AnimateView.stop(collapsingHeader); // stop any in-progress animations

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setMoving(false);
                // Scrollbar fading is turned off once a drag passes slop and is restored when the
                // finger lifts.
                if (!isScrollbarFadingEnabled()) setScrollbarFadingEnabled(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // fix the location
                if (getHeight() != dragInfo.listHeight) {
                    debugLog("arik top correction");
                    // For example, a list 800px tall at down and 760px now gives a diff of 40, so
                    // y moves 40 down.
                    int diff = dragInfo.listHeight - getHeight();
                    event.setLocation(event.getX(), event.getY() + diff);
                }
                debugLog("arik top y = " + event.getY());
                // Raw Y is relative to the screen and is unaffected by the header resizing or the
                // correction above. The int cast drops the fraction.
                final float deltaY = (int) (rawY - dragInfo.downY);
                scrollStarted = !dragInfo.passedSlop && Math.abs(deltaY) >= dragInfo.touchSlop - 1 && isScrolledToTop() && deltaY < 0;

                if (!dragInfo.passedSlop && Math.abs(deltaY) >= dragInfo.touchSlop) {
                    // Moves the origin one slop toward the drag, so the header starts growing from
                    // zero instead of jumping. For example, with slop 16, down at 500 and the
                    // finger at 480, downY becomes 484 and the effective delta is -4.
                    dragInfo.downY += dragInfo.touchSlop * Math.signum(deltaY);
                    final float adjustedDelta = (int) (rawY - dragInfo.downY);
                    dragInfo.passedSlop = true;
                    setScrollbarFadingEnabled(false);
                    debugLog("arik passed slop!!!!!!!! "+adjustedDelta);
                    // From here the gesture counts as a drag: long press is cancelled and the
                    // header follows the finger below.
                    cancelLongPress();
                    setMoving(true);

                } else if (!dragInfo.passedSlop){
                    debugLog("arik y = " + rawY
                            + " deltaY = " + deltaY
                            + " down = " + dragInfo.downY);
                }

                break;

        }

        // In this path the stored touch listener sees the event first; if it consumes it, the
        // list's own dispatch is skipped.
        if (touchListener != null) {
            superReturn = touchListener.onTouch(this, event);
        }

        if (!superReturn) {
            superReturn = super.dispatchTouchEvent(event);
        }

        if (scrollStarted) {
            debugLog("arik scroll startedScrolling");
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMoving()) {
                    // If the header was just moved inline, the rest of this event's handling is
                    // skipped.
                    if (switchHeaderLayoutIfNeeded()) {
                        return false;
                    }

                    float currentRawY = event.getRawY();
                    float delta = (int)(currentRawY - dragInfo.downY);
                    final int height = collapsingHeader.getLayoutParams().height;
                    // The height follows the finger from the height at ACTION_DOWN. For example,
                    // with startHeight 0 and max 150, a finger 60px below the slop-adjusted down
                    // point gives 60, and top padding becomes 3dp+60 so rows sit below the header.
                    final int newHeight = (int)(dragInfo.startHeight + delta);
                    boolean requestLayout = false;

                    debugLog("arik rawY = " + currentRawY
                            + " y = " + event.getY()
                            + " mDownPos = " + dragInfo.downY
                            + " delta = " + delta
                            + " height = " + height
                            + " newHeight = " + newHeight);

                    final int maxHeight = headerContent.getLayoutParams().height;

                    // A height within range is applied. Below 0 pins the header at 0 and above the
                    // maximum pins it fully open, each only if it is not already there.
                    if (newHeight >= 0 && newHeight <= maxHeight) {
                        if (height != newHeight) {
                            setPadding(headerPadding, headerPadding + newHeight, headerPadding, 0);
                            collapsingHeader.getLayoutParams().height = newHeight;
                            collapsingHeader.requestLayout();
                            cancelLongPress();
                        }
                        requestLayout = true;
                    } else if (newHeight < 0 && height != 0) {
                        setPadding(headerPadding, headerPadding, headerPadding, 0);
                        collapsingHeader.getLayoutParams().height = 0;
                        collapsingHeader.requestLayout();
                        requestLayout = true;
                    } else if (newHeight > 0 && height < maxHeight) {
                        setPadding(headerPadding, headerPadding + maxHeight, headerPadding, 0);
                        collapsingHeader.getLayoutParams().height = maxHeight;
                        collapsingHeader.requestLayout();
                        requestLayout = true;
                    }

                    // If no branch applied, the header was already at a limit, so scrollbar fading
                    // resumes.
                    if (!requestLayout) {
                        if (!isScrollbarFadingEnabled()) setScrollbarFadingEnabled(true);
                    }
                }
                break;
        }

        // The detector gets a copy built from raw coordinates and the masked action of ev, which
        // is ACTION_CANCEL if rewritten above. This way the velocity is measured on screen and is
        // unaffected by list padding changes.
        gestureDetector.onTouchEvent(MotionEvent.obtain(ev.getDownTime(),
                ev.getEventTime(),
                ev.getActionMasked(),
                ev.getRawX(),
                ev.getRawY(),
                ev.getPressure(),
                ev.getSize(),
                ev.getMetaState(),
                ev.getXPrecision(),
                ev.getYPrecision(),
                ev.getDeviceId(),
                ev.getEdgeFlags()));

        return superReturn;
    }

    @Override public void setSelectionFromTop(int position, int y) {
        // After a programmatic jump the header may need to change container.
        super.setSelectionFromTop(position, y);
        if (canUseSyncedScrolling()) switchHeaderLayoutIfNeeded();
    }

    /**
     * Returns true only when the children moved into the inline header.
     */
    private boolean switchHeaderLayoutIfNeeded() {
        debugLog("arik4 switchHeaderLayoutIfNeeded()");
        boolean full = false;

        if (getChildCount() == 0) { return false; }

        // The first visible position and its top are kept so the selection can be reapplied after
        // the padding changes.
        int index = super.getFirstVisiblePosition();
        int top = getChildAt(0).getTop();

        boolean needsSetSelection = true;
        final int maxHeight = headerContent.getLayoutParams().height;

        // Moves the children inline only when the list is at its top or the adapter is empty, the
        // children are in the collapsing header, and that header is fully open.
        if ((isScrolledToTop() || getAdapter().getCount() == 0)
                && collapsingHeader.getChildCount() > 0 && collapsingHeader.getHeight() >= maxHeight) {
            if (getChildAt(0) != null) {
                debugLog("arik top? true. pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop() );
                headerAtTop = true;
            }

            useInlineHeader();
            full = true;
        } else if (!isScrolledToTop() && collapsingHeader.getChildCount() == 0) {
            useCollapsingHeader();

            top += getPaddingTop();
        } else {
            // The children are already in the right container, so the position is left alone.
            needsSetSelection = false;
        }

        if(needsSetSelection) super.setSelectionFromTop(index, top);

        return full;
    }

    /**
     * The collapsing header is left at full height while empty, so switching back starts fully
     * open, matching the padding that useCollapsingHeader sets.
     */
    public void useInlineHeader() {
        debugLog("arik useInlineHeader()");
        WUtils.moveAllChildrenToNewParent(collapsingHeader, inlineHeader);
        final int maxHeight = headerContent.getLayoutParams().height;
        setPadding(headerPadding, headerPadding, headerPadding, 0);
        collapsingHeader.getLayoutParams().height = maxHeight;
    }

    private void useCollapsingHeader() {
        debugLog("arik useCollapsingHeader()");
        final int maxHeight = headerContent.getLayoutParams().height;
        if (getChildAt(0) != null) debugLog("arik top? false. pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop() );
        setStackFromBottom(true);
        WUtils.moveAllChildrenToNewParent(inlineHeader, collapsingHeader);
        // Puts back the layout params saved by setHeaderContent, then reserves the full header
        // height in the top padding.
        headerContent.setLayoutParams((ViewGroup.LayoutParams)headerContent.getTag(headerTagKey));
        setPadding(headerPadding, maxHeight + headerPadding, headerPadding, 0);
        setStackFromBottom(false);
    }

    private View firstVisibleView;

    /**
     * After each draw, compares the first child by identity with the last one seen and calls
     * onFirstVisibleViewChanged when it differs.
     */
    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        if (firstVisibleView != getChildAt(0)) {
            firstVisibleView = getChildAt(0);
            if (scrollListener != null) {
                scrollListener.onFirstVisibleViewChanged(this);
            }
        }
    }

    /**
     * At the top of the list the header just moves inline. Otherwise a positive velocity opens the
     * header, a negative one closes it, and zero snaps to the nearer end; for example, with max
     * 150 and height 80, 80 >= 75 so it opens. A height already at 0 or full, with zero velocity,
     * needs no animation.
     */
    private void animateHeaderAfterScroll(float velocityY) {
        if (isScrolledToTop()) {
            if (collapsingHeader.getChildCount() > 0) {
                AnimateView.stop(collapsingHeader);
                useInlineHeader();
            }
            debugLog("arik animateHeaderAfterScroll scrolled to top");
        } else {
            int maxHeight = headerContent.getLayoutParams().height;
            int height = collapsingHeader.getLayoutParams().height;
            int newHeight;

            if (velocityY > 0) newHeight = maxHeight;
            else if (velocityY < 0) newHeight = 0;
            else if (height > 0 && height < maxHeight) {
                if (height >= maxHeight / 2) newHeight = maxHeight;
                else newHeight = 0;
            } else newHeight = height;  // no animation needed

            // the value the animation duration is measured from
            if (newHeight != 0) {
                // Opening measures the duration from 0, and closing measures it from the full
                // height.
                maxHeight = 0;
            }

            if (newHeight != height) {
                debugLog("arik createAndStart animation from " + maxHeight + " to: " + newHeight + " curr: " + height);
                final int finalHeight = height;
                final int finalNewHeight = newHeight;
                AnimateView.createAndStart(AnimateView.stop(collapsingHeader), AnimateView.getTimeFromValues(maxHeight, newHeight, height, 100), new AnimateView.StepCallback() {
                    @Override
                    public void onStep(float interpolation) {
                        // Each step interpolates from the starting height toward the target and
                        // keeps top padding at headerPadding plus the current height.
                        collapsingHeader.getLayoutParams().height = (int) (finalHeight + (finalNewHeight - finalHeight) * interpolation);
                        collapsingHeader.requestLayout();
                        setPadding(headerPadding, headerPadding + collapsingHeader.getLayoutParams().height, headerPadding, 0);
                    }
                });
            }
        }
    }

    /**
     * True when position 0 is the first visible one and its top is at or below the top padding. It
     * is false when the list has no children.
     */
    public boolean isScrolledToTop() {
        return getFirstVisiblePosition() == 0 &&
                getChildAt(0) != null &&
                getChildAt(0).getTop() >= getPaddingTop();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /**
     * Positions count from the adapter data after any header views. For example, with one header
     * view, position 0 reads list position 1.
     */
    @Override public Object getItemAtPosition(int position) {
        return super.getItemAtPosition(getHeaderViewsCount() + position);
    }

    private void debugLog(String message) {
        Utils.d(message, "ExtendedListView");
    }

    /**
     * onFirstVisibleViewChanged is called from draw.
     */
    public interface OnScrollListener extends AbsListView.OnScrollListener {
        public void onFirstVisibleViewChanged(AbsListView view);
    }

    /**
     * Per-gesture drag state, refreshed at each ACTION_DOWN in the collapsing path.
     */
    public static class DragInfo {
        public int touchSlop = 0;
        /**
         * Raw Y at the down event, shifted by one slop once passedSlop is set.
         */
        public float downY;
        public boolean passedSlop;
        public boolean hasChildren = false;
        public int listHeight = 0;
        public int startHeight;
        /**
         * Down time of the gesture, compared with the scroll listener's downTime to avoid a second
         * snap animation.
         */
        public long downTime;
        public boolean scrollStarted;
    }
}
