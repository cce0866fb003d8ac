package com.obvenia.xakerd.seasonhit.exoplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerControlView;

/**
 * The playback controller: the library's PlayerControlView, which {@link SimpleExoPlayerView}
 * shows and hides.
 */
public class PlaybackControlView extends PlayerControlView {

  public PlaybackControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Told when the controller of a {@link SimpleExoPlayerView} is shown or hidden; pass it to
   * {@link SimpleExoPlayerView#setControllerVisibilityListener}.
   */
  public interface VisibilityListener extends PlayerControlView.VisibilityListener {
    /**
     * @param visibility the new visibility of the controller: {@link android.view.View#VISIBLE} or
     *     {@link android.view.View#GONE}
     */
    @Override
    void onVisibilityChange(int visibility);
  }
}
