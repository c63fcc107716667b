package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * A container clipped to a rounded rectangle.
 */
class RoundButtonView extends FrameLayout {

    private final Path path = new Path();
    private int cornerRadius;

    RoundButtonView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    void setCornerRadius(int px) {
        cornerRadius = px;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on every draw, so a new size or radius needs no extra step.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        // Save and restore keep the clip from reaching what the parent draws after this view.
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
