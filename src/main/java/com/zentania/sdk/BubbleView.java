/*
 * Draws a floating bubble in its own overlay window and turns touches into press, click, drag and
 * fling gestures on a shared BubbleState model, reporting each to a BubbleListener. Drawing
 * switches between this view's canvas and an OverlayWindow surface: animateVisibility posts a
 * runnable that flips the hiding flag, and draw then either paints the model or hands the frame to
 * the surface. Each drag end stamps lastDragEndTime, and down, move and up events of a gesture
 * that began before that stamp are dropped. clampToScreen trims the window rectangle to the screen
 * and posts the layout update. setLayoutParams, setModel, setAnimator and setScreenSize must run
 * before touches or drawing, because those paths read the fields they set.
 */
package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.jetbrains.annotations.NotNull;

@SuppressLint("ViewConstructor")
class BubbleView extends View implements View.OnTouchListener {
  private static final boolean debugLogs = false;

  /**
   * Side codes returned by getSnapSide and compared with the x argument of fling.
   */
  static final int SIDE_LEFT = -1;
  static final int SIDE_RIGHT = 1;
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * True while a touch is held; onDetachedFromWindow uses it to send a synthetic cancel.
   */
  private boolean pressed = false;
  /**
   * Set once movement passes touchSlop; while true, clampToScreen does nothing and
   * updateVisibility will not show the bubble.
   */
  private boolean dragging = false;
  /**
   * Set by the fling callback so that the following ACTION_UP skips clampToScreen and leaves the
   * motion to the model.
   */
  private boolean flinging = false;
  /**
   * When false, ACTION_DOWN is ignored, so no press or drag can begin.
   */
  private boolean interactive = true;
  /**
   * When true, flings are ignored and releasing a drag skips clampToScreen.
   */
  private boolean locked = false;
  private int downRawX = 0;
  private int downRawY = 0;
  /**
   * Computed once at ACTION_DOWN and added to every raw move position passed to
   * bubbleModel.moveTo.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private int touchSlop;
  /**
   * Uptime at which the last drag ended or was cancelled.
   */
  private long lastDragEndTime = 0;
  private GestureDetector gestureDetector;
  private Preferences store;
  private BubbleListener callback;
  private OverlayWindow animator;
  private WindowManager windowManager;
  private BubbleState bubbleModel;
  private WindowManager.LayoutParams layoutParams;
  private DelayedHandler taskQueue;
  private int screenWidth;
  private int screenHeight;
  private boolean shown = false;
  /**
   * True while the bubble is left to the surface and draw skips painting it on this canvas.
   */
  private boolean hiding;
  /**
   * Set by the visibility runnable when animatable, so the next draw performs the surface handoff.
   */
  private boolean pendingRedraw;
  private boolean animatable;
  /**
   * When true, hiding skips animator.expand and flips the state with no delay.
   */
  private boolean noAnimation;

  /**
   * The gesture detector receives events only while the view is clickable, because onTouch feeds
   * it only in that case.
   */
  BubbleView(Context context, WindowManager windowManager, BubbleListener callback) {
    super(context);
    this.windowManager = windowManager;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    store = Preferences.getInstance(context);
    taskQueue = DelayedHandler.getInstance();
    this.callback = callback;
    setOnTouchListener(this);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public void onLongPress(MotionEvent e) {
        log("<426>");
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts only for a gesture that began strictly after the last drag ended and
        // while not locked; the model then takes over the motion.
        if (e1 != null && !locked && e1.getDownTime() > lastDragEndTime) {
          bubbleModel.setTouched(false);
          flinging = true;
          bubbleModel.startFling(velocityX, velocityY);
        }
        return true;
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean handled = false;
    int eventType = event.getAction();
    // When not clickable, up and cancel both become a cancel and every other action becomes -1,
    // which matches no case, so a held press is still released after the window stops taking
    // touches.
    if (isClickable()) {
      gestureDetector.onTouchEvent(event);
    } else if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL) {
      eventType = MotionEvent.ACTION_CANCEL;
    } else {
      eventType = -1;
    }

    switch (eventType) {
      case MotionEvent.ACTION_DOWN:
        log("<427>" + interactive);
        // The model's motion is stopped, and hideAnimated hands drawing to the surface for the
        // duration of the touch.
        if (event.getDownTime() >= lastDragEndTime && interactive) {
          bubbleModel.stopMotion();
          bubbleModel.setTouched(true);

          bubbleModel.setFocused(false);
          bubbleModel.prepareTouch();
          hideAnimated();

          flinging = false;
          int[] screenLoc = new int[2];
          animator.getView().getLocationOnScreen(screenLoc);
          // Example: a window 200 wide, a touch at local x 40 and a window origin at x 300 give
          // offsetX 100 - 40 - 300 = -240.
          offsetX = (getLayoutWidth() / 2) - (int) event.getX() - screenLoc[0];
          offsetY = (getLayoutHeight() / 2) - (int) event.getY() - screenLoc[1];
          downRawX = (int) event.getRawX();
          downRawY = (int) event.getRawY();
          pressed = true;
          callback.onPress();
          handled = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (event.getDownTime() >= lastDragEndTime) {
          int moveX = (int) event.getRawX();
          int moveY = (int) event.getRawY();
          // With touchSlop 8, a move of 9 pixels on either axis starts the drag; after that every
          // move is forwarded, however small.
          if (dragging || (Math.abs(downRawX - moveX) > touchSlop || Math.abs(downRawY - moveY) > touchSlop)) {
            if (!dragging) {
              dragging = true;
              beginDrag();
            }
            bubbleModel.moveTo(moveX + offsetX, moveY + offsetY);
            handled = true;
          }
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        // Cancel runs whatever the down time, and always ends the drag as cancelled even if none
        // started, which also updates lastDragEndTime.
        log("<430>");
        dragging = false;
        pressed = false;

        bubbleModel.setTouched(false);
        bubbleModel.setSnapEnabled(true);

        callback.onCancel();
        endDrag(true);
        handled = true;
        break;
      case MotionEvent.ACTION_UP:
        if (event.getDownTime() >= lastDragEndTime) {
          boolean clicked = false;

          log("<428>" + dragging);
          if (dragging) {
            // When flinging, locked or still moving, dragging stays true through endDrag, so
            // updateVisibility does not show the bubble yet; it is cleared just below.
            if (!flinging && !locked && !bubbleModel.isMoving()) {
              dragging = false;
              clampToScreen();
            }
            endDrag(false);
          } else {
            log("<429>");
            view.playSoundEffect(SoundEffectConstants.CLICK);
            clicked = true;
          }

          bubbleModel.setTouched(false);
          bubbleModel.setSnapEnabled(true);

          pressed = false;
          dragging = false;
          callback.onRelease();
          if (clicked) {
            callback.onClick();
          }
          handled = true;
        }
        break;
    }
    return handled;
  }

  boolean isDragging() {
    return dragging;
  }

  void setLocked(boolean lock) {
    locked = lock;
  }

  private void beginDrag() {
    log("<431>");
    callback.onDragStart();
    bubbleModel.onDragStarted();
  }

  /**
   * Used for both a finished drag and a cancelled touch; visibility is re-evaluated last, after
   * the listener and model have been told.
   */
  private void endDrag(boolean cancelled) {
    log("<432>" + cancelled + "<2>");
    lastDragEndTime = SystemClock.uptimeMillis();
    flinging = false;
    callback.onDragEnd(cancelled);
    bubbleModel.onDragEnded();
    updateVisibility();
  }

  /**
   * Any x other than SIDE_LEFT targets the right edge; y is a fraction of screen height, so 0.25
   * on a 1920-pixel screen targets 480.
   */
  void fling(float x, float y) {
    int targetX;
    if (x == SIDE_LEFT) {
      targetX = 0;
    } else {
      targetX = screenWidth;
    }
    int targetY = (int) (screenHeight * y);
    log("<433>" + targetX + "<38>" + targetY + "<2>");
    bubbleModel.animateTo(targetX, targetY);
    clampToScreen();
  }

  int getSnapSide() {
    // Uses integer division: on a screen 1081 wide, half is 540, so a center at 540 counts as
    // right.
    return (bubbleModel.getCenterX(false) < screenWidth / 2) ? SIDE_LEFT : SIDE_RIGHT;
  }

  float getVerticalRatio() {
    // Inverse of fling's y: a center at 480 on a 1920-pixel screen gives 0.25.
    return (float) bubbleModel.getCenterY(false) / screenHeight;
  }

  /**
   * Stores only the local flag; super is not called.
   */
  @Override
  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  @Override
  public boolean isPressed() {
    return pressed;
  }

  void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  /**
   * Mirrors clickability into FLAG_NOT_TOUCHABLE, so the overlay window lets touches pass through
   * when not clickable; the window manager is updated only when the flags actually changed.
   */
  @Override
  public void setClickable(boolean clickable) {
    super.setClickable(clickable);
    int previous = layoutParams.flags;
    if (clickable) {
      layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    } else {
      layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
    if (previous != layoutParams.flags) {
      windowManager.updateViewLayout(this, layoutParams);
    }
    log("<434>" + clickable + "<2>");
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void draw(@NotNull Canvas canvas) {
    if (canvas == null) {
      throw new IllegalArgumentException(
          String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "canvas", "com/zentania/sdk/BubbleView", "draw"));
    }
    boolean bubbleVisible = !hiding;

    // Runs after each visibility change on an animated surface; the object returned by
    // requestRedraw is held as a lock while the two sides swap.
    if (pendingRedraw) {
      ZentaniaAnimatedSurfaceView surfaceView = (ZentaniaAnimatedSurfaceView) animator;

      log("<435>");
      synchronized (surfaceView.requestRedraw(true)) {
        // While the surface has not yet drawn a frame, this view keeps painting the bubble and
        // retries every 100 ms, so the bubble never disappears from both places at once.
        if (hiding) {
          bubbleModel.setSurfaceVisibility(View.VISIBLE);
          // Keep redrawing until the surface has drawn a frame
          if (surfaceView.drawFrameNow()) {
            pendingRedraw = false;
          } else {
            pendingRedraw = true;
            postInvalidateDelayed(100);
            bubbleVisible = true;
          }
        } else {
          // Showing: the surface is hidden and drawn once; on JELLY_BEAN and later the hide comes
          // before the draw, on older versions after it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bubbleModel.setSurfaceVisibility(View.INVISIBLE);
            surfaceView.drawFrameNow();
          } else {
            surfaceView.drawFrameNow();
            bubbleModel.setSurfaceVisibility(View.INVISIBLE);
          }
        }
      }
      log("<436>");
    }

    if (bubbleVisible && shown && bubbleModel != null) {
      canvas.save();
      // The layout x and y are the window's origin on screen, so subtracting them maps the model's
      // screen position into canvas space; a draw left of 350 in a window at x 300 paints at 50.
      canvas.translate(bubbleModel.getDrawLeft() - layoutParams.x, bubbleModel.getDrawTop() - layoutParams.y);
      bubbleModel.draw(canvas);
      canvas.restore();
    }
  }

  /**
   * Unlike animateVisibility, this takes effect at once and does not set pendingRedraw, so no
   * surface handoff happens.
   */
  void markHidden() {
    log("<437>");
    dragging = false;
    hiding = true;
    if (animatable) {
      invalidate();
    } else {
      Utils2.invalidateView(this);
    }
  }

  /**
   * When shown, canvas drawing resumes only once the model has stopped animating and no drag is
   * active; when not shown, both the surface and the canvas stop drawing.
   */
  void updateVisibility() {
    if (shown) {
      if (!bubbleModel.isAnimating() && !dragging) {
        show();
      }
    } else {
      bubbleModel.setSurfaceVisibility(View.INVISIBLE);
      markHidden();
    }
  }

  void syncClickable() {
    if (shown != isClickable()) {
      setClickable(shown);
    }
  }

  void show() {
    animateVisibility(View.VISIBLE);
  }

  void hideAnimated() {
    animateVisibility(View.INVISIBLE);
  }

  /**
   * Showing waits 500 ms. Hiding cancels the animator's pending work, expands it unless
   * noAnimation is set, and flips after 50 ms, or at once. The runnable's anonymous class is the
   * same on every call, so show and hide requests share one key in clearAndPost.
   */
  void animateVisibility(int visibility) {
    boolean bubbleVisible = (visibility == View.VISIBLE);
    log("<438>" + visibility + "<2>");
    Runnable visibilityUpdater = new Runnable() {
      @Override
      public void run() {
        // Acts only on a real change: hiding equal to bubbleVisible means the request is the
        // opposite of the current state.
        if (hiding == bubbleVisible) {
          // Animated surfaces defer the swap to draw through pendingRedraw; otherwise the surface
          // visibility is switched right here.
          pendingRedraw = animatable;
          hiding = !bubbleVisible;

          if (animatable) {
            invalidate();
          } else {
            bubbleModel.setSurfaceVisibility(hiding ? View.VISIBLE : View.INVISIBLE);
            Utils2.invalidateView(BubbleView.this);
          }
          log("<439>" + (hiding ? "<440>" : "<441>"));
        } else {
          log("<442>" + (hiding ? "<443>" : "<444>"));
        }
      }
    };

    if (bubbleVisible) {
      taskQueue.clearAndPost(visibilityUpdater, 500, visibilityUpdater.getClass());
    } else {
      animator.cancelPending();
      if (!noAnimation) {
        animator.expand();
      }
      taskQueue.clearAndPost(visibilityUpdater, (noAnimation ? 0 : 50), visibilityUpdater.getClass());
    }
  }

  void setBubbleFocusable(boolean focusable) {
    bubbleModel.setFocused(focusable);
  }

  int getLayoutWidth() {
    return layoutParams.width;
  }

  int getLayoutHeight() {
    return layoutParams.height;
  }

  /**
   * Top edge from center and height: a center of 500 and a height of 100 give 450; computeLeftX
   * does the same horizontally.
   */
  private int computeTopY() {
    return bubbleModel.getCenterY(true) - bubbleModel.getHeight() / 2;
  }

  private int computeLeftX() {
    return bubbleModel.getCenterX(true) - bubbleModel.getWidth() / 2;
  }

  void setNoAnimation(boolean noAnimation) {
    this.noAnimation = noAnimation;
  }

  void setScreenSize(int w, int h) {
    screenWidth = w;
    screenHeight = h;
  }

  @Override
  public final void setLayoutParams(ViewGroup.LayoutParams params) {
    layoutParams = (WindowManager.LayoutParams) params;
    super.setLayoutParams(params);
  }

  @Override
  public final ViewGroup.LayoutParams getLayoutParams() {
    return layoutParams;
  }

  void setAnimator(OverlayWindow animator) {
    this.animator = animator;
    // Only a ZentaniaAnimatedSurfaceView enables the redraw path in draw.
    animatable = (animator instanceof ZentaniaAnimatedSurfaceView);
  }

  void setModel(BubbleState model) {
    bubbleModel = model;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    log("<445>");
    // A touch still held when the window goes away is closed with a synthetic cancel, so the
    // listener gets onCancel and onDragEnd.
    if (pressed) {
      onTouch(BubbleView.this, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }
    if (shown) {
      setVisibility(INVISIBLE);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    log("<446>");
    callback.onAttach();
  }

  /**
   * Trims the window to the bubble's on-screen part. Example: left 1000 and width 200 on a
   * 1080-wide screen give width 80; left -50 and width 200 give left 0 and width 150. A bubble
   * wholly off-screen, or exactly at 0, keeps its size.
   */
  void clampToScreen() {
    // Skipped while dragging.
    if (!dragging) {
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
      int newTop = computeTopY();
      int newLeft = computeLeftX();
      int newWidth = bubbleModel.getWidth();
      int newHeight = bubbleModel.getHeight();
      log("<447>" + newLeft + "<38>" + newTop + "<448><449>" + newWidth + "<38>" + newHeight + "<27>");

      if (newLeft > 0 && newLeft < screenWidth && (newLeft + newWidth) > screenWidth) {
        newWidth = screenWidth - newLeft;
      } else if (newLeft < 0 && (newLeft + newWidth) > 0) {
        newWidth += newLeft;
        newLeft = 0;
      }

      if (newTop > 0 && newTop < screenHeight && (newTop + newHeight) > screenHeight) {
        newHeight = screenHeight - newTop;
      } else if (newTop < 0 && (newTop + newHeight) > 0) {
        newHeight += newTop;
        newTop = 0;
      }

      // The params change now, but the window manager is updated from a posted task, which reads
      // the latest params when it runs.
      if (newLeft != params.x || newTop != params.y || newWidth != params.width || newHeight != params.height) {
        params.y = newTop;
        params.x = newLeft;
        params.width = newWidth;
        params.height = newHeight;

        log("<450>" + newLeft + "<38>" + newTop + "<448><449>" + newWidth + "<38>" + newHeight + "<27>");
        taskQueue.post(new Runnable() {
          @Override
          public void run() {
            if (windowManager != null && getLayoutParams() != null) {
              WindowManager.LayoutParams newParams = (WindowManager.LayoutParams) getLayoutParams();
              windowManager.updateViewLayout(BubbleView.this, newParams);
              log("<451>" + newParams.x + "<38>" + newParams.y + "<2>");
            }
          }
        });
      }
    }
  }

  /**
   * Resizes the window to the model's size only when they differ; re-setting the same params
   * object makes the View request a layout, and then clamping and visibility follow.
   */
  void syncLayoutSize() {
    if (getLayoutParams().width != bubbleModel.getWidth() || getLayoutParams().height != bubbleModel.getHeight()) {
      getLayoutParams().width = bubbleModel.getWidth();
      getLayoutParams().height = bubbleModel.getHeight();

      setLayoutParams(getLayoutParams());

      clampToScreen();
      updateVisibility();
    }
  }

  void setShown(boolean shown) {
    this.shown = shown;
  }

  boolean isBubbleShown() {
    return shown;
  }

  boolean isHiding() {
    return hiding;
  }

  void destroy() {
    if (taskQueue != null) {
      taskQueue.finish();
    }
  }

  void log(String message) {
    Utils2.logDebug("<452>", message);
  }

  /**
   * Called from onTouch and onAttachedToWindow. onPress follows an accepted down and onDragStart
   * comes once slop is passed. onDragEnd(false) follows a drag release and onDragEnd(true) every
   * cancel. onRelease, then onClick, follow a tap.
   */
  interface BubbleListener {
    void onAttach();

    void onRelease();

    void onDragEnd(boolean cancelled);

    void onPress();

    void onClick();

    void onCancel();

    void onDragStart();
  }
}
