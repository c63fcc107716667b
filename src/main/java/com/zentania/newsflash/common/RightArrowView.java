/*
 * Paints a gray right-pointing chevron on top of the view's normal drawing. It draws one rounded
 * bar twice, at mirrored angles about a tip three quarters of the way across the view.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RightArrowView extends View {

    public RightArrowView(Context context) {
        super(context);
        init();
    }

    public RightArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RightArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init () {

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();

        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        int radius = (int) (canvasWidth / 2f);
        float offset = canvasWidth/8f;

        RectF rect = new RectF();

        // The bar runs along x from just behind the pivot to one radius past it and is offset
        // thick; a width of 80 gives x from -5 to 45 and y from -5 to 5.
        rect.left = -offset / 2f;
        rect.top = -offset / 2f;
        rect.right = (offset / 2f) + radius;
        rect.bottom = offset / 2f;

        canvas.translate(canvasWidth / 2, canvasHeight / 2);

        int diff = (radius/2);
        // The center plus a quarter of the width puts the tip at x 60 when the width is 80.
        canvas.translate(diff, 0);

        paint.setColor(0xffBBBBBB);

        // Draw the two strokes of the arrow head
        canvas.rotate( -125);
        canvas.drawRoundRect(rect, offset / 2f, offset, paint);
        // The net angle becomes 125, which mirrors the first bar about the x axis to form the
        // lower stroke.
        canvas.rotate(250);
        canvas.drawRoundRect(rect, offset / 2f, offset, paint);
        canvas.restore();
    }
}
