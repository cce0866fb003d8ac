package com.obvenia.xakerd.seasonhit.exoplayer;

/**
 * Receives the gestures that {@link PlayerTouchListener} recognizes on the player view.
 */
public interface PlayerGestureListener {
  /** A horizontal swipe towards the left. */
  void onSwipeLeft();

  /** A horizontal swipe towards the right. */
  void onSwipeRight();

  /** One step of an upward swipe on the left half. */
  void onBrightnessUpSwipe();

  /** One step of a downward swipe on the left half. */
  void onBrightnessDownSwipe();

  /** One step of an upward swipe on the right half. */
  void onVolumeUpSwipe();

  /** One step of a downward swipe on the right half. */
  void onVolumeDownSwipe();

  /** A single tap. */
  void onTap();
}
