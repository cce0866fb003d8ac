package com.obvenia.xakerd.seasonhit.exoplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The player view of the player screen: the library's PlayerView (video surface, subtitles,
 * playback controller), whose setPlayer, getSubtitleView, showController, hideController,
 * dispatchKeyEvent and setControllerVisibilityListener the screen uses.
 */
public class SimpleExoPlayerView extends PlayerView {

  public SimpleExoPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
