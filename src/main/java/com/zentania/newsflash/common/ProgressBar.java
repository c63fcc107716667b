/*
 * Draws the library's smooth animated bar, then paints a solid fill in the app's primary color
 * over the left fraction of the bar given by the stored progress and the maximum. The progress
 * value is kept in this class's own field, which getProgress and onDraw read.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.floaters.b4f.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class ProgressBar extends SmoothProgressBar {

    /**
     * Resolved once from resources by init, which every constructor calls.
     */
    private int fillColor;
    int progress = 0;

    public ProgressBar(Context context) {
        super(context);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        fillColor = context.getResources().getColor(R.color.gen_primaryColor);
    }

    @Override
    public synchronized void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fill only the part of the bar that matches the current progress
        canvas.clipRect(0, 0, canvas.getWidth() * ((float) getProgress() / getMax()), canvas.getHeight());

        // drawColor covers the whole clip, so with width 400, progress 25 and max 100 only the
        // left 100 pixels are filled, on top of the animation drawn by super.
        canvas.drawColor(fillColor);
    }


}
