/*
 * An image view for a tab icon. It dims itself unless selected or pressed, grows by 20% when
 * pressed, and can paint a red circular badge with white text in its top-left corner.
 * Drawable-state changes keep the selected and pressed flags in sync. init converts the badge
 * sizes from dp once, and setBadgeText caches the text's bounds so that draw can centre the text
 * vertically.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentania.newsflash.common.Utils;

public class TabImageView extends ImageView {

    /**
     * The badge radius, in dp until init converts it to pixels. It is also the x and y of the
     * badge centre, so a radius of 12 px puts the centre at (12, 12).
     */
    private int radius = 6;
    private boolean selected;
    private boolean pressed;
    private Paint circlePaint;
    private TextPaint textPaint;
    private Rect textBounds;
    private float offset;
    private String badgeText = "";

    public TabImageView(Context context) {
        super(context);
        init(context);
    }

    public TabImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        radius = (int)Utils.convertDpToPx(radius, context);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.RED);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The text height is 72% of the badge diameter; a radius of 12 px gives 24 * 0.72 = 17.28
        // px.
        textPaint.setTextSize(radius*2*0.72f);
        textBounds = new Rect();
        // One dp in pixels; draw shifts the badge text left by half of it.
        offset = Utils.convertDpToPx(1, context);
    }

    public void setBadgeText(String text) {
        // Passing "" or null hides the badge.
        if (!TextUtils.equals(badgeText, text)) {
            badgeText = text != null ? text : "";
            invalidate();
            // Bounds are measured for the text now held, including the "" stored for null, and
            // draw reuses them for vertical centring.
            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean invalidate = false;
        boolean selected = false;
        boolean pressed = false;
        final int[] state = getDrawableState();
        final int N = state.length;
        // Scans the drawable states for selected and pressed, and invalidates only when one of the
        // cached flags changes.
        for (int i = 0; i < N; i++) {
            switch (state[i]) {
                case android.R.attr.state_selected:
                    selected = true;
                    break;
                case android.R.attr.state_pressed:
                    pressed = true;
                    invalidate();
                    break;
            }
        }
        if (selected != this.selected) {
            this.selected = selected;
            invalidate = true;
        }
        if (pressed != this.pressed) {
            this.pressed = pressed;
            invalidate = true;
        }
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        if (pressed) {
            canvas.scale(1.2f, 1.2f, canvas.getWidth()/2, canvas.getHeight()/2);
        }
        if (!selected && !isPressed()) {
            // An alpha of 130 out of 255 draws the icon into an offscreen layer at about 51%
            // opacity. The inner restore below composites that layer, so only the icon is dimmed.
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 130, Canvas.ALL_SAVE_FLAG);
        }
        super.draw(canvas);
        if (!selected && !isPressed()) {
            canvas.restore();
        }
        canvas.restore();
        // The badge is drawn after both restores, so it is neither scaled nor dimmed.
        if (badgeText.length() > 0) {
            float cx = radius;
            float cy = radius;
            canvas.drawCircle(cx, cy, radius, circlePaint);
            circlePaint.setColor(Utils.setColorAlpha(Color.RED, circlePaint.getAlpha()));
            if (badgeText != null && badgeText.length() > 0) {
                // Adding half the text height to the centre lowers the baseline so the glyphs sit
                // centred. A height of 11 px adds 11/2 = 5 under integer division.
                float textY = cy + textBounds.height()/2;
                canvas.drawText(badgeText, cx - offset/2, textY, textPaint);
            }
        }
    }
}
