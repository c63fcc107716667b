/*
 * An ImageView that can draw a dark fade over its top edge, its bottom edge or both, and that
 * reports size changes to one optional listener. Both edges share one gradient paint, which is
 * built the first time either edge is enabled. draw paints the enabled edges after the image, so
 * the fade lies over it. Size changes are passed on through a posted runnable rather than from
 * inside the layout callback.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentania.sdk.WUtils;

public class ExtendedImageView extends ImageView {
    private boolean topShadowEnabled;
    private boolean bottomShadowEnabled;
    private Paint shadowPaint;
    private int shadowHeight;
    private OnSizeChangedListener sizeChangedListener;

    public ExtendedImageView(Context context) { super(context); }
    public ExtendedImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only one listener is held, and a new call replaces the previous one.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeChangedListener != null) {
            // The callback goes to the view's message queue, so it runs after the current layout
            // pass has finished instead of inside onSizeChanged.
            post(new Runnable() {
                @Override
                public void run() {
                    sizeChangedListener.onSizeChanged(width, height, oldWidth, oldHeight);
                }
            });
        }
    }

    /**
     * The paint is built once. The gradient runs 30dp from semi-transparent black at y=0 down to
     * transparent, and CLAMP keeps every row below shadowHeight fully transparent.
     */
    private void createShadowPaintIfNeeded() {
        if (shadowPaint == null) {
            shadowHeight = (int)WUtils.convertDpToPx(30, getContext());
            LinearGradient gradient = new LinearGradient(0, 0, 0, shadowHeight, 0x77000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            shadowPaint = new Paint();
            shadowPaint.setShader(gradient);
        }
    }

    /**
     * Passing false still builds the paint. draw only uses shadowPaint when a flag is true, and a
     * flag can only become true here or in enableBottomShadow, after the paint exists.
     */
    public void enableTopShadow(boolean enable) {
        topShadowEnabled = enable;
        createShadowPaintIfNeeded();
    }

    public void enableBottomShadow(boolean enable) {
        bottomShadowEnabled = enable;
        createShadowPaintIfNeeded();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (topShadowEnabled) {
            canvas.drawRect(0, 0, canvas.getWidth(), shadowHeight, shadowPaint);
        }

        if (bottomShadowEnabled) {
            canvas.save();
            // Rotating 180 degrees about the centre places the same top-anchored rect and gradient
            // on the bottom edge, with the dark side at the bottom. save and restore then undo the
            // rotation.
            canvas.rotate(180, canvas.getWidth()/2, canvas.getHeight()/2);
            canvas.drawRect(0, 0, canvas.getWidth(), shadowHeight, shadowPaint);
            canvas.restore();
        }
    }

    /**
     * Receives the same four values as View.onSizeChanged, delivered one message later.
     */
    public interface OnSizeChangedListener {
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
