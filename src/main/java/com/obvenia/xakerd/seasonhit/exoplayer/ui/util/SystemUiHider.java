/*
 * Holds two fixed sets of flags and writes one or the other to the decor view. It keeps no state
 * of its own, so isVisible reads the live flags each time it is called.
 */
package com.obvenia.xakerd.seasonhit.exoplayer.ui.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars of an activity through the system UI visibility flags of its
 * window's decor view.
 */
public class SystemUiHider {
  /**
   * Layout flags. Those among the hiding flags are kept while the bars are shown too, so the
   * content does not move when the bars come and go.
   */
  private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

  private final Activity activity;
  private final int shownFlags;
  private final int hiddenFlags;

  /**
   * @param activity the activity whose system bars are shown and hidden
   * @param shownFlags the flags set while the bars are shown, e.g.
   *     {@link View#SYSTEM_UI_FLAG_LOW_PROFILE}
   * @param hiddenFlags the flags set to hide the bars, e.g. {@link View#SYSTEM_UI_FLAG_FULLSCREEN}
   *     | {@link View#SYSTEM_UI_FLAG_HIDE_NAVIGATION} with layout flags
   */
  public SystemUiHider(Activity activity, int shownFlags, int hiddenFlags) {
    this.activity = activity;
    this.shownFlags = shownFlags;
    this.hiddenFlags = hiddenFlags;
  }

  public void show() {
    // Worked case: shownFlags LOW_PROFILE, hiddenFlags FULLSCREEN | HIDE_NAVIGATION |
    // LAYOUT_FULLSCREEN. This sets LOW_PROFILE | LAYOUT_FULLSCREEN, so the bars come back over
    // content that does not move.
    getDecorView().setSystemUiVisibility(shownFlags | (hiddenFlags & LAYOUT_FLAGS));
  }

  public void hide() {
    getDecorView().setSystemUiVisibility(hiddenFlags);
  }

  /**
   * Returns whether the bars are shown: false only while every hiding (non-layout) flag is set.
   * The system clears those flags itself when the user brings the bars back.
   */
  public boolean isVisible() {
    int hidingFlags = hiddenFlags & ~LAYOUT_FLAGS;
    // With no hiding flags configured, the bars always count as shown. Otherwise, once any one
    // hiding flag is cleared, for example HIDE_NAVIGATION after a tap, this returns true.
    return hidingFlags == 0 || (getDecorView().getSystemUiVisibility() & hidingFlags) != hidingFlags;
  }

  private View getDecorView() {
    return activity.getWindow().getDecorView();
  }
}
