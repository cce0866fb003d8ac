/*
 * Builds the user agent once, when the process starts, and uses it in the ExoPlayer data source
 * factories that player code asks for. The general factory wraps the http one, so every network
 * read of media carries the same user agent and reports to the same listener. useExtensions finds
 * out whether any optional decoder extension is bundled by trying to load its class.
 */
package com.obvenia.xakerd.seasonhit.exoplayer;

import android.app.Application;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.obvenia.xakerd.seasonhit.R;

/**
 * The application (named in the manifest). Builds the data source factories of the player, all
 * with the same user agent.
 */
public class DemoApplication extends Application {
  /**
   * The extension renderers that DefaultRenderersFactory loads by reflection when they are on the
   * class path.
   */
  private static final String[] EXTENSION_RENDERERS = {
      "com.google.android.exoplayer2.ext.vp9.LibvpxVideoRenderer",
      "com.google.android.exoplayer2.ext.av1.Libgav1VideoRenderer",
      "com.google.android.exoplayer2.ext.opus.LibopusAudioRenderer",
      "com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer",
      "com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer"};

  private String userAgent;

  @Override
  public void onCreate() {
    super.onCreate();
    // Application.onCreate runs before any activity, so factories built from a screen always get
    // the user agent filled in.
    userAgent = Util.getUserAgent(this, getString(R.string.app_name));
  }

  /**
   * Returns a factory for file, asset, content and http(s) URIs; {@code listener} (may be null)
   * is told of every transfer.
   */
  public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
    // The listener goes both to the outer factory and to the http factory it wraps.
    return new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(listener));
  }

  /** Returns a factory for http(s) URIs; {@code listener} (may be null) is told of every transfer. */
  public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
    // Timeouts and redirect handling keep the library's defaults.
    return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener);
  }

  /** Returns whether any extension renderer is on the class path. */
  public boolean useExtensions() {
    for (String className : EXTENSION_RENDERERS) {
      try {
        // This only loads the class by name. The first class found is enough to return true; if
        // none is found the result is false.
        Class.forName(className);
        return true;
      } catch (ClassNotFoundException e) {
        // This extension is not bundled; look for the next one.
      }
    }
    return false;
  }
}
