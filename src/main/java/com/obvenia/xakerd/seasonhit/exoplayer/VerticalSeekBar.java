/*
 * Leaves drawing and thumb placement to SeekBar, but gives it swapped dimensions when measuring
 * and sizing, and a rotated canvas when drawing. For down, move and up it replaces SeekBar's
 * horizontal tracking, so progress follows the finger's height directly.
 */
package com.obvenia.xakerd.seasonhit.exoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the horizontal bar is measured and laid out with width and height
 * swapped and drawn rotated by -90 degrees, so its start is at the bottom and its maximum at the
 * top. Touches set the progress from the height of the touch.
 */
public class VerticalSeekBar extends SeekBar {

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The horizontal bar runs along the height.
    super.onSizeChanged(h, w, oldh, oldw);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent's height limit is passed as the bar's width and the other way round. The measured
    // result is swapped back, so the view ends up tall.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    canvas.rotate(-90);
    // After the -90 degree rotation the bar would lie outside the view; shifting by the height
    // brings it back inside the bounds.
    canvas.translate(-getHeight(), 0);
    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        // After the rotation the left padding lies at the bottom and the right one at the top.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        // Worked case: height 200, both paddings 10, max 100. A touch at y 100 gives fromBottom 90
        // and length 180, so progress is 50.
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        if (length > 0) {
          setProgressAndThumb(Math.round(getMax() * fromBottom / length));
        }
        // Returning true keeps the following move and up events coming to this view.
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  /**
   * Sets the progress (clamped to 0..max by SeekBar) and moves the thumb to it. SeekBar places the
   * thumb along its width, so the size is passed again through the swapped onSizeChanged.
   */
  public void setProgressAndThumb(int progress) {
    setProgress(progress);
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }
}
