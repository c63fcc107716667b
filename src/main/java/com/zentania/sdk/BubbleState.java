package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * The bubble model: its position (with motion towards a target), its look (icon, colour, opacity,
 * badge) and drawing. BubbleView draws it while the bubble rests; the overlay window draws it
 * through {@link #element} while its surface visibility is VISIBLE.
 */
class BubbleState {

    private static final int MOTION_MS = 250;
    private static final float FLING_FACTOR = 0.15f;

    final OverlayElement element;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;

    private Bitmap icon;
    private int color;
    private int opacity;
    int badge;

    private int screenWidth, screenHeight;
    private float fromX, fromY, toX, toY;
    private long motionStart, motionEnd;

    private boolean touched, focused, snap, dragging;
    private int surfaceVisibility = View.INVISIBLE;

    BubbleState(Context context, DelayedHandler handler, int radiusDp) {
        radius = (int) Utils2.convertDpToPx(radiusDp, context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(radius * 0.6f);
        element = new OverlayElement(context, handler) {
            @Override
            void onDraw(Canvas canvas) {
                canvas.translate(getDrawLeft(), getDrawTop());
                BubbleState.this.draw(canvas);
            }

            @Override
            boolean update(boolean isVisible) {
                return super.update(isVisible) | isAnimating();
            }

            @Override
            int getVisibility() {
                return surfaceVisibility;
            }
        };
    }

    void setLook(ZentaniaMiniApp app) {
        icon = app.icon != null ? BitmapFactory.decodeByteArray(app.icon, 0, app.icon.length) : null;
        color = app.bubbleBackgroundColor;
        opacity = app.getIconOpacity();
        badge = app.notificationBadgeNumber;
        element.setDirty(true);
    }

    void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    void setTouched(boolean touched) {
        this.touched = touched;
        snapIfResting();
    }

    void setFocused(boolean focused) {
        this.focused = focused;
    }

    void prepareTouch() {
        element.setDirty(true);
    }

    void setSnapEnabled(boolean snap) {
        this.snap = snap;
        snapIfResting();
    }

    void onDragStarted() {
        dragging = true;
    }

    void onDragEnded() {
        dragging = false;
    }

    /**
     * At rest and released, the bubble goes to the nearest side.
     */
    private void snapIfResting() {
        if (snap && !touched && !dragging && !isMoving() && screenWidth > 0) {
            int side = getCenterX(false) < screenWidth / 2 ? radius : screenWidth - radius;
            if (side != getCenterX(false)) {
                animateTo(side, getCenterY(false));
            }
        }
    }

    void moveTo(int x, int y) {
        fromX = toX = x;
        fromY = toY = y;
        motionEnd = 0;
        element.onPositionChanged(x, y);
    }

    void animateTo(int x, int y) {
        fromX = getCenterX(false);
        fromY = getCenterY(false);
        toX = x;
        toY = Math.max(radius, Math.min(screenHeight - radius, y));
        motionStart = SystemClock.uptimeMillis();
        motionEnd = motionStart + MOTION_MS;
        element.onPositionChanged((int) toX, (int) toY);
    }

    void startFling(float velocityX, float velocityY) {
        int x = velocityX < 0 ? radius : screenWidth - radius;
        animateTo(x, (int) (getCenterY(false) + velocityY * FLING_FACTOR));
    }

    void stopMotion() {
        moveTo(getCenterX(false), getCenterY(false));
    }

    boolean isMoving() {
        return SystemClock.uptimeMillis() < motionEnd;
    }

    boolean isAnimating() {
        return isMoving();
    }

    /**
     * The centre: the target (true) or where the bubble is now (false).
     */
    int getCenterX(boolean target) {
        return (int) (target ? toX : fromX + (toX - fromX) * progress());
    }

    int getCenterY(boolean target) {
        return (int) (target ? toY : fromY + (toY - fromY) * progress());
    }

    private float progress() {
        if (!isMoving()) {
            return 1f;
        }
        return (SystemClock.uptimeMillis() - motionStart) / (float) MOTION_MS;
    }

    void setSurfaceVisibility(int visibility) {
        surfaceVisibility = visibility;
        element.setDirty(true);
    }

    int getDrawLeft() {
        return getCenterX(false) - radius;
    }

    int getDrawTop() {
        return getCenterY(false) - radius;
    }

    int getWidth() {
        return radius * 2;
    }

    int getHeight() {
        return radius * 2;
    }

    /**
     * Draws the bubble into (0, 0, width, height).
     */
    void draw(Canvas canvas) {
        float r = touched ? radius * 0.9f : radius;
        paint.setAlpha(255);
        paint.setColor(color != 0 ? color : 0xFF3F51B5);
        paint.setAlpha(opacity);
        canvas.drawCircle(radius, radius, r, paint);
        if (icon != null) {
            float inset = radius - r * 0.7f;
            canvas.drawBitmap(icon, null, new RectF(inset, inset, 2 * radius - inset, 2 * radius - inset), paint);
        }
        if (focused) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, r - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (badge > 0) {
            String text = String.valueOf(badge);
            float badgeRadius = radius * 0.4f;
            paint.setColor(0xFFE53935);
            canvas.drawCircle(2 * radius - badgeRadius, badgeRadius, badgeRadius, paint);
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, 2 * radius - badgeRadius, badgeRadius + bounds.height() / 2f, textPaint);
        }
    }
}
