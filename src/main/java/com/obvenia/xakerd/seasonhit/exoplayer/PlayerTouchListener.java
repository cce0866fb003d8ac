/*
 * Tracks one gesture at a time in fields that each down event resets: the start point, the chosen
 * axis, the number of steps already reported, and whether the swipe has fired. GestureDetector
 * passes scroll events to onMove as total travel from the start point, not as a change per event.
 * Steps are therefore counted from the start, and a finger that moves back reports opposite steps.
 */
package com.obvenia.xakerd.seasonhit.exoplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into {@link PlayerGestureListener} calls: a vertical swipe on the left
 * half into brightness steps and on the right half into volume steps (one step per
 * {@link #STEP_DP} dp of travel), a horizontal swipe into one swipe left or right, and a tap into
 * onTap. Each gesture is vertical or horizontal by the axis it first moves along. The listener
 * consumes every touch, so the view does not also handle the tap itself.
 */
public class PlayerTouchListener implements View.OnTouchListener {
  /** Vertical travel, in dp, of one brightness or volume step. */
  private static final int STEP_DP = 20;
  /** Horizontal travel, in dp, that makes a swipe left or right. */
  private static final int SWIPE_DP = 80;

  private final PlayerGestureListener listener;
  private final GestureDetector gestureDetector;
  /**
   * Pixel thresholds, worked out once. At density 2 a step is 40 px and a swipe is 160 px.
   */
  private final float stepPx;
  private final float swipePx;

  /**
   * Read again on every touch, so the left/right split follows the view's current width.
   */
  private int viewWidth;
  private float downX;
  private float downY;
  /** 0 until the gesture moves; then 1 for vertical or 2 for horizontal. */
  private int axis;
  /** Steps reported so far in this gesture: positive up, negative down. */
  private int reportedSteps;
  private boolean swipeReported;

  public PlayerTouchListener(Context context, PlayerGestureListener listener) {
    this.listener = listener;
    float density = context.getResources().getDisplayMetrics().density;
    stepPx = STEP_DP * density;
    swipePx = SWIPE_DP * density;
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        axis = 0;
        reportedSteps = 0;
        swipeReported = false;
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        PlayerTouchListener.this.listener.onTap();
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
        // Passes the travel from the recorded down point. distanceX and distanceY, which are only
        // the change since the last scroll, are not used.
        onMove(move.getX() - downX, move.getY() - downY);
        return true;
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    viewWidth = view.getWidth();
    gestureDetector.onTouchEvent(event);
    // Always true, so this view receives the whole gesture, up event included.
    return true;
  }

  /** Called with the travel since the touch went down, once the touch slop is passed. */
  private void onMove(float dx, float dy) {
    if (axis == 0) {
      // Ties count as vertical: 10 px across and 10 px up is a vertical gesture.
      axis = Math.abs(dy) >= Math.abs(dx) ? 1 : 2;
    }
    if (axis == 1) {
      // The side is fixed by where the finger went down, not by where it is now.
      boolean leftHalf = downX < viewWidth / 2f;
      // Upward travel is negative y.
      int steps = (int) (-dy / stepPx);
      // Only the difference from what is already reported is sent. Going from 2 steps to 3 sends
      // one up call; dragging back to -1 then sends four down calls.
      while (reportedSteps < steps) {
        reportedSteps++;
        if (leftHalf) listener.onBrightnessUpSwipe();
        else listener.onVolumeUpSwipe();
      }
      while (reportedSteps > steps) {
        reportedSteps--;
        if (leftHalf) listener.onBrightnessDownSwipe();
        else listener.onVolumeDownSwipe();
      }
    } else if (!swipeReported && Math.abs(dx) >= swipePx) {
      swipeReported = true;
      if (dx < 0) listener.onSwipeLeft();
      else listener.onSwipeRight();
    }
  }
}
