package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.floaters.b4f.R;

import java.util.ArrayList;

/**
 * Card that can draw an unread marker in its top-right corner and passes its pressed state only to
 * the touched child.
 */
public class ArticleCardViewItem extends CardView {
    private int width;
    private int height;
    private int markerSize;
    private int markerBorderWidth;
    private int markerTopInset;
    private int markerColor;
    private boolean markerShown;

    private Paint paint;

    /**
     * Children whose pressed state follows touches on the card
     */
    ArrayList<View> clickableChildren = new ArrayList<View>();
    View pressedChild;

    public ArticleCardViewItem(Context context) {
        super(context);
        init(context);
    }

    public ArticleCardViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleCardViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Setup paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Retrieve dimension and color resources
        markerSize = (int) Utils.convertDpToPx(36, context);
        markerBorderWidth = (int) Utils.convertDpToPx(3, context);
        markerTopInset = (int) Utils.convertDpToPx(1, context);
        markerColor = context.getResources().getColor(R.color.card_unreadMarker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setPreventCornerOverlap(true);
            setUseCompatPadding(true);
            setClipToOutline(false);
            setClipToPadding(false);
        }
        setCardElevation(getCardElevation());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initClickableChildren();
    }

    private void initClickableChildren() {
        // Children lose their own click handling so touches reach the card, which then presses
        // only the child under the touch. dispatchTouchEvent and dispatchSetPressed rely on this
        // list, which is set on inflation and stays empty for a card made in code.
        clickableChildren = Utils.getAllClickableChildren(this);

        if(!clickableChildren.isEmpty()){
            for(View view: clickableChildren) {
                view.setClickable(false);
                view.setLongClickable(false);
            }
        }
    }
    public void showMarker(boolean show) {
        markerShown = show;
        invalidate();
    }

    public boolean isMarkerShown() { return markerShown; }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.width = w;
        this.height = h;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (markerShown) {
            Rect rect = new Rect();

            // place origin in top right of view, rotate by 45 degree, and draw a rect:
            canvas.clipRect(0, markerTopInset, this.width, this.height);
            // The square's center lands on (width, markerTopInset) and it is rotated about that
            // center. The clip leaves only the corner triangle inside the card.
            canvas.translate(this.width-markerSize/2, -markerSize/2+markerTopInset);
            canvas.rotate(45, markerSize/2, markerSize/2);

            // white 'border'
            paint.setColor(0xffeeeeee);
            rect.set(0, 0, markerSize, markerSize);
            canvas.drawRect(rect, paint);

            // filled middle for the border
            paint.setColor(markerColor);
            // The smaller square shares the origin corner, leaving a markerBorderWidth strip of
            // light gray along two edges. For example, 36dp and 3dp give a 33dp fill.
            rect.set(0, 0, markerSize-markerBorderWidth, markerSize-markerBorderWidth);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        // Update pressed child, before the card handles the touch: outside a scrolling container
        // it is pressed at once.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressedChild = null;
            for (View child: clickableChildren) {
                child.getHitRect(rect);
                // If hit rects overlap, the last matching child in the list wins.
                if (rect.contains((int)ev.getX(), (int)ev.getY())) {
                    pressedChild = child;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // With no clickable children the card is pressed normally. Otherwise only pressedChild
        // changes state and the card itself is not pressed.
        if(clickableChildren.isEmpty()){
            super.dispatchSetPressed(pressed);
        }
        else {
            if (pressedChild != null) {
                pressedChild.setPressed(pressed);
            }
        }
    }

    public View getPressedChild() {
        return this.pressedChild;
    }


}
