/*
 * Plays one media URI or a list of them full-screen with ExoPlayer. It adds swipe gestures for
 * brightness and volume, a buffering overlay, and per-episode resume marks kept in SQLite. The
 * player is built by initializePlayer in onStart (API above 23) or onResume, and released in
 * onStop or onPause. resumeWindow, resumePosition and startAutoPlay carry playback state across a
 * release. Player callbacks drive the loading overlay through the buffering flag, show or hide the
 * ad, prompt once to resume, and call saveMark whenever the playlist window index changes. onPause
 * writes the position to the "mark" table and the intent's episode data to preferences.
 */
package com.obvenia.xakerd.seasonhit.exoplayer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.MainActivity;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.exoplayer.ui.PlaybackControlView;
import com.obvenia.xakerd.seasonhit.exoplayer.ui.SimpleExoPlayerView;
import com.obvenia.xakerd.seasonhit.exoplayer.ui.util.SystemUiHider;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * An activity that plays media.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    Player.EventListener, PlayerGestureListener, PlaybackControlView.VisibilityListener {
  /**
   * Process-wide cookie store, installed in onCreate as the default CookieHandler, which java.net
   * HTTP connections consult.
   */
  private static final CookieManager cookieManager;
  /**
   * Shared meter of every player, also passed to factories built with useBandwidthMeter set to true.
   */
  private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

  static {
    cookieManager = new CookieManager();
    // ACCEPT_ORIGINAL_SERVER accepts a cookie only when its domain matches the server that sent
    // it.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  private Handler handler;
  private SimpleExoPlayer player;
  private EventLogger eventLogger;
  private SimpleExoPlayerView playerView;

  private DataSource.Factory mediaDataSourceFactory;
  private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
  private TrackGroupArray lastTrackGroups;
  private DrmSessionManager drmSessionManager;

  /**
   * Last visibility reported by onVisibilityChange; toggleControlsVisibility reads it instead of
   * asking the view.
   */
  private int controllerVisibility;
  private AudioManager audioManager;
  /**
   * One timer is shared by the brightness and volume overlays. Each change cancels it and
   * schedules a new hide task, so a bar hides 1000 ms after the last adjustment rather than the
   * first.
   */
  private Timer overlayTimer;
  private VerticalSeekBar brightnessSeeker;
  private VerticalSeekBar audioSeeker;
  /**
   * Set once in loadBrightnessMode; while true, both brightness swipes do nothing.
   */
  private boolean autoBrightness;
  /**
   * Set by onPlayerError and cleared after initializePlayer prepares a source; while set, position
   * discontinuities keep the resume position current.
   */
  private boolean playerError;
  private TextView bufferText;
  private AdView adView;
  private SystemUiHider systemUiHider;
  private int statusBarHeight;
  private LinearLayout progressLayout;
  /**
   * Exists only while buffer info is enabled; its task refreshes the overlay text every 250 ms.
   */
  private Timer bufferTimer;
  private boolean showBufferInfo;
  private ProgressDialog progressDialog;
  /**
   * Window index of the playing item within the playlist. firstIndex + currentIndex gives the
   * episode's index in AppSettings.episodeNames; for example firstIndex 4 and window 2 give 6.
   */
  private int currentIndex = 0;
  private SharedPreferences preferences;
  private SQLiteDatabase database;
  /**
   * Reused for every database write, so each use clears it first to drop columns left over from
   * the previous statement.
   */
  private ContentValues contentValues = new ContentValues();
  /**
   * Brightness change per swipe on the 0–255 seek bar scale.
   */
  private int brightnessStep = 15;
  private String serialId;
  private String translate;
  private int quality;
  private int firstIndex;
  /**
   * _id of the "mark" row for the current episode. It is 0 when the extra is missing, and saveMark
   * replaces it when the episode changes.
   */
  private long videoId;
  /**
   * Limits the resume prompt to one per activity instance, on the first buffering or
   * idle-to-buffering event.
   */
  private boolean resumeDialogShown = false;
  /**
   * Starts true because onCreate makes the loading overlay visible before any player state
   * arrives.
   */
  private boolean buffering = true;
  private boolean paused = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Built with the low-profile flag plus the stable, full-screen and hide-navigation layout
    // flags; onVisibilityChange calls hide and show on it as the controller disappears and
    // reappears.
    systemUiHider = new SystemUiHider(this, View.SYSTEM_UI_FLAG_LOW_PROFILE,
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    systemUiHider.show();

    // The theme must be applied before setContentView so the inflated layout uses it.
    if (AppSettings.lightTheme) setTheme(AppSettings.themeResId);

    // A fresh start plays automatically from the default position; releasePlayer later overwrites
    // both values.
    startAutoPlay = true;
    clearResumePosition();
    mediaDataSourceFactory = buildDataSourceFactory(true);
    handler = new Handler();
    // The manager is static, so a later activity instance finds it already installed and skips the
    // reset.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    setContentView(R.layout.activity_exoplayer2);

    // Used in onVisibilityChange as the ad's top margin while the system bars are shown.
    statusBarHeight = getStatusBarHeight();

    progressDialog = new ProgressDialog(this, R.style.MyThemeProgress);
    progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
    bufferText = (TextView) findViewById(R.id.textProgress);
    showBufferInfo = AppSettings.showBuffering;
    if (!showBufferInfo) {
      bufferText.setVisibility(View.GONE);
    }
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
    // Cancelling the dialog, for example with back, closes the whole activity. Touches outside it
    // are ignored by the line above.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
    // The Material progress style exists only from API 21, so older releases get the classic large
    // style.
    if (com.google.android.exoplayer2.util.Util.SDK_INT > 20) {
      progressDialog.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
    } else {
      progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
    }
    // The overlay and its timer start before any player exists; BufferUpdateTask skips its work
    // while player is null.
    progressLayout.setVisibility(View.VISIBLE);
    startBufferTimer(true);

    database = new HitDatabaseHelper(this).getReadableDatabase();
    final Intent intent = getIntent();
    // Defaults when extras are missing: firstIndex -1, quality -1 and videoId 0. These values flow
    // into saveMark queries and the preferences written in onPause.
    firstIndex = intent.getIntExtra("firstIndex", -1);
    translate = intent.getStringExtra("translate");
    serialId = intent.getStringExtra("idSerial");
    quality = intent.getIntExtra("quality", -1);
    videoId = intent.getLongExtra("idVideo", 0);

    preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

    brightnessSeeker = (VerticalSeekBar) findViewById(R.id.brightnessSeeker);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    audioSeeker = (VerticalSeekBar) findViewById(R.id.audioSeeker);
    // The audio bar has its own listener, separate from the activity's brightness listener. Its
    // progress is used directly as the STREAM_MUSIC volume index, whether it came from a drag, a
    // volume key or a swipe.
    audioSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setVolume(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    loadBrightnessMode();
    brightnessSeeker.setOnSeekBarChangeListener(this);
    // The bar starts at the stream's current volume, so the first key or swipe step is relative to
    // the real level.
    audioSeeker.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

    // The activity finishes unless the hash of this string resource equals the one listed case.
    // finish() only schedules the close, so the rest of onCreate still runs.
    switch (getString(R.string.qiwi_info).hashCode()) {
      case -368133831:
        break;
      default:
        finish();
    }

    findViewById(R.id.root).setOnClickListener(this);
    playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();
    // Subtitles are drawn in white with transparent background and window colours and no edge
    // effect.
    playerView.getSubtitleView().setStyle(
        new com.google.android.exoplayer2.ui.CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
            com.google.android.exoplayer2.ui.CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
    // The touch listener is handed this activity, which implements PlayerGestureListener and
    // receives the swipe and tap callbacks below.
    playerView.setOnTouchListener(new PlayerTouchListener(this, this));

    adView = (AdView) findViewById(R.id.ad_view);
    AdRequest adRequest = new AdRequest.Builder().build();
    // The request is built in every case but loaded only when ads are not disabled.
    if (!AppSettings.adsDisabled) adView.loadAd(adRequest);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys move the audio bar one step and return true, so the key is consumed here. Other
    // keys return false, which lets dispatchKeyEvent offer them to the player view.
    boolean result = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
        audioSeeker.setVisibility(View.VISIBLE);
        audioSeeker.setProgressAndThumb(audioSeeker.getProgress() + 1);
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        audioSeeker.setVisibility(View.VISIBLE);
        audioSeeker.setProgressAndThumb(audioSeeker.getProgress() - 1);
        break;
      case KeyEvent.KEYCODE_BACK:
        super.onBackPressed();
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Maps seek bar progress 0–255 onto the window's 0.0–1.0 brightness; for example 128 / 255 gives
   * about 0.502. Only this window is affected, not the system setting.
   */
  private void setScreenBrightness(double progress) {
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.screenBrightness = ((float) progress) / 255;
    getWindow().setAttributes(lp);

    // Restarting the shared timer keeps the brightness bar visible for 1000 ms after the latest
    // change.
    if (overlayTimer != null) {
      overlayTimer.cancel();
    }

    overlayTimer = new Timer();
    overlayTimer.schedule(new HideBrightnessTask(), 1000);
  }

  /**
   * Hides the brightness bar, since the two overlays share the one timer.
   * FLAG_REMOVE_SOUND_AND_VIBRATE drops any queued feedback sound or vibration for the change.
   */
  private void setVolume(int volumeIndex) {
    brightnessSeeker.setVisibility(View.GONE);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    if (overlayTimer != null) {
      overlayTimer.cancel();
    }

    overlayTimer = new Timer();
    overlayTimer.schedule(new HideVolumeTask(), 1000);
  }

  /**
   * If reading the setting throws, autoBrightness stays false and brightness gestures remain
   * active.
   */
  private void loadBrightnessMode() {
    /* Check whether automatic brightness is on */
    try {
      int brightnessMode = Settings.System.getInt(
          getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE);
      if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
          /* Brightness gestures are ignored in automatic mode */
        autoBrightness = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Releases the player and resets the state so the onResume that follows finds player null and
   * builds playback from the new intent at its default position.
   */
  @Override
  public void onNewIntent(Intent intent) {
    releasePlayer();
    startAutoPlay = true;
    clearResumePosition();
    setIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // From API 24 the activity can be visible while paused in multi-window mode, so the player
    // lives from onStart to onStop. Older releases use onResume and onPause.
    if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
      initializePlayer();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
    // player == null also covers a newer release after onNewIntent, or after an earlier
    // initializePlayer returned before building a player.
    if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null) {
      initializePlayer();
    }
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      adView.pause();
    }
    Log.d("Pause", "setTimerBuff(false);");
    // The buffer timer is cancelled here and paused is set, so a task already queued on the UI
    // thread does nothing.
    if (bufferTimer != null) {
      bufferTimer.cancel();
    }
    paused = true;
    contentValues.clear();
    // No player was built when initializePlayer returned early (a DRM error).
    long lastDuration = player != null ? player.getCurrentPosition() : 0;
    // A position is stored only when it is positive and differs from the duration.
    if (lastDuration > 0 && lastDuration != player.getDuration()) {
      // This stored position is what showResumeDialog parses when this video is opened again.
      contentValues.put("lastDuration", String.valueOf(player.getCurrentPosition()));
      database.update("mark", contentValues, "_id=" + videoId, null);
    }
    SharedPreferences.Editor prefEdit = preferences.edit();
    // currentVideo stores the absolute episode index, for example 4 + 2 = "6". All numbers are
    // stored as strings.
    prefEdit.putString("idSerial", serialId)
        .putString("translate", translate)
        .putString("currentVideo", String.valueOf(firstIndex + currentIndex))
        .putString("quality", String.valueOf(quality))
        .putString("idVideo", String.valueOf(videoId))
        .putBoolean("hasVisited", true);
    prefEdit.apply();
    if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23) {
      releasePlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
      releasePlayer();
    }
  }

  /**
   * Dismissing the dialog here keeps it from outliving its window. The database opened in onCreate
   * is closed last.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if (adView != null) {
      adView.destroy();
    }
    database.close();
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {}

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the first result is checked. On a grant, initializePlayer runs again and passes the
    // permission check it stopped at; on a denial, the activity shows a message and closes.
    if (grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializePlayer();
    } else {
      showMessageResource(R.string.storage_permission_denied);
      finish();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // If the event was not handled then see if the player view can handle it as a media key event.
    return super.dispatchKeyEvent(event) || playerView.dispatchKeyEvent(event);
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {}

  /**
   * The play-when-ready value for the next player. releasePlayer saves the current one, and
   * onCreate and onNewIntent reset it to true.
   */
  private boolean startAutoPlay;

  // PlaybackControlView.VisibilityListener implementation

  @Override
  public void onVisibilityChange(int visibility) {
    // When the controller hides, the system bars hide and the ad moves to the top edge. When it
    // shows, the bars return and the ad is pushed below the status bar. The hide branch runs only
    // if the hider reports itself visible.
    controllerVisibility = visibility;
    if (visibility == View.GONE && systemUiHider.isVisible()) {
      systemUiHider.hide();
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
      params.setMargins(0, 0, 0, 0);
    } else if (visibility == View.VISIBLE) {
      systemUiHider.show();
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
      params.setMargins(0, statusBarHeight, 0, 0);
    }
  }

  // Internal methods

  private void initializePlayer() {
    // A player is built only when none exists. The media source is rebuilt from the intent and
    // prepared on every call that gets past the early returns for a DRM failure, an unknown action
    // or a pending permission request.
    Intent intent = getIntent();

    boolean needNewPlayer = player == null;
    if (needNewPlayer) {
      // UUID.fromString throws IllegalArgumentException for a malformed scheme string.
      UUID drmSchemeUuid = intent.hasExtra("drm_scheme_uuid")
          ? UUID.fromString(intent.getStringExtra("drm_scheme_uuid")) : null;
      drmSessionManager = null;
      if (drmSchemeUuid != null) {
        String drmLicenseUrl = intent.getStringExtra("drm_license_url");
        String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
        int errorStringId;
        // Framework DRM needs API 18, so older devices get the not-supported message.
        if (com.google.android.exoplayer2.util.Util.SDK_INT < 18) {
          errorStringId = R.string.error_drm_not_supported;
        } else {
          try {
            drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl,
                keyRequestPropertiesArray);
            // The error id is assigned even on success; it is read only when the manager ends up
            // null.
            errorStringId = R.string.error_drm_unknown;
          } catch (UnsupportedDrmException e) {
            // REASON_UNSUPPORTED_SCHEME maps to the unsupported-scheme message; any other value
            // maps to the unknown error.
            errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
          }
        }
        // Returning leaves player null, so a later onResume tries again.
        if (drmSessionManager == null) {
          showMessageResource(errorStringId);
          return;
        }
      }

      boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);
      // Extensions are used only when the application enables them. The intent then chooses
      // between preferring extension decoders and merely allowing them.
      int extensionRendererMode =
          ((DemoApplication) getApplication()).useExtensions()
              ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                  : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
              : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;

      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
          .setExtensionRendererMode(extensionRendererMode);

      com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
          new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
      trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, videoTrackSelectionFactory);
      lastTrackGroups = null;
      // The shared static meter supplies bandwidth estimates for adaptive track selection.
      player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
          .setBandwidthMeter(bandwidthMeter).build();
      player.addListener(this);

      eventLogger = new EventLogger(trackSelector);
      player.addAnalyticsListener(eventLogger);
      playerView.setPlayer(player);
      // Applied only to a newly built player; a reused player keeps its current play state.
      player.setPlayWhenReady(startAutoPlay);
    }

    String action = intent.getAction();
    Uri[] uris;
    String[] extensions;
    String[] subUrls = new String[1];
    boolean subtitles = intent.getBooleanExtra("is_subtitle", false);
    // The single action takes the intent data URI, one optional extension and one subtitle URL.
    // The list action takes parallel arrays; a missing extension list becomes an array of nulls,
    // so each source infers its type from its URI.
    if ("com.google.android.exoplayer.demo.action.VIEW".equals(action)) {
      uris = new Uri[]{intent.getData()};
      extensions = new String[]{intent.getStringExtra("extension")};
      if (subtitles) subUrls[0] = intent.getStringExtra("subtitle");
    } else if ("com.google.android.exoplayer.demo.action.VIEW_LIST".equals(action)) {
      String[] uriStrings = intent.getStringArrayExtra("uri_list");
      uris = new Uri[uriStrings.length];
      for (int i = 0; i < uriStrings.length; i++) {
        uris[i] = Uri.parse(uriStrings[i]);
      }
      extensions = intent.getStringArrayExtra("extension_list");
      if (extensions == null) {
        extensions = new String[uriStrings.length];
      }
      // subUrls is replaced by the extra and may become null; the check further down skips
      // subtitles in that case.
      if (subtitles) subUrls = intent.getStringArrayExtra("subtitle_list");
    } else {
      // For an unknown action a newly built player stays attached but unprepared.
      showToast(getString(R.string.unexpected_intent_action, action));
      return;
    }
    // Returns true while the storage permission is being requested
    if (com.google.android.exoplayer2.util.Util.maybeRequestReadExternalStoragePermission(this, uris)) {
      return;
    }

    // extensions must have at least as many entries as uris, or the loop throws.
    MediaSource[] mediaSources = new MediaSource[uris.length];
    for (int i = 0; i < uris.length; i++) {
      mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
    }
    // A single source is used directly; several are wrapped together in a ConcatenatingMediaSource.
    MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
        : new com.google.android.exoplayer2.source.ConcatenatingMediaSource(mediaSources);

    // resumeWindow of C.INDEX_UNSET is the "no resume" marker set by clearResumePosition.
    boolean hasResumePosition = resumeWindow != C.INDEX_UNSET;
    if (hasResumePosition) {
      // The seek is issued before prepare; passing !hasResumePosition below keeps it instead of
      // resetting to the default position.
      player.seekTo(resumeWindow, resumePosition);
    }
    if (subtitles && subUrls != null) {
      // Every subtitle URL is loaded as text/vtt with language "ru" and an unset duration.
      SingleSampleMediaSource.Factory subtitleFactory = new SingleSampleMediaSource.Factory(mediaDataSourceFactory);
      MediaSource[] textMediaSources = new MediaSource[subUrls.length];
      for (int i = 0; i < subUrls.length; i++) {
        textMediaSources[i] = subtitleFactory.createMediaSource(new MediaItem.Subtitle(Uri.parse(subUrls[i]),
            "text/vtt", "ru", -1), C.TIME_UNSET);
      }

      // MergingMediaSource expects its sources to have the same number of periods. A list of N
      // videos is therefore paired with N concatenated subtitle sources, one per item.
      mediaSource = new MergingMediaSource(
          mediaSource,
          textMediaSources.length == 1 ? textMediaSources[0]
              : new com.google.android.exoplayer2.source.ConcatenatingMediaSource(textMediaSources));
      // Both branches prepare the same way; resetState false keeps the playlist state of a reused
      // player.
      player.prepare(mediaSource, !hasResumePosition, false);
    } else {
      player.prepare(mediaSource, !hasResumePosition, false);
    }
    // Cleared only after prepare was called, so an early return leaves an earlier error flag set.
    playerError = false;
    updateControls();
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    // An override extension is turned into a fake file name. For example "m3u8" becomes ".m3u8",
    // which infers TYPE_HLS. A null or empty override falls back to the URI's own path.
    int type = TextUtils.isEmpty(overrideExtension) ? com.google.android.exoplayer2.util.Util.inferContentType(uri) :
        com.google.android.exoplayer2.util.Util.inferContentType("." + overrideExtension);
    switch (type) {
      case C.TYPE_DASH:
        // DASH and SmoothStreaming also get a second factory built without the bandwidth meter.
        return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
            new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(mediaDataSourceFactory),
            buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
      case C.TYPE_SS:
        return new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(
            new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(mediaDataSourceFactory),
            buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
      // HLS needs only the shared factory, which fetches both playlists and segments.
      case C.TYPE_HLS:
        return new HlsMediaSource.Factory(mediaDataSourceFactory).setDrmSessionManager(drmSessionManager)
            .createMediaSource(MediaItem.fromUri(uri));
      // Plain files are read progressively, and the default extractors detect the container.
      case C.TYPE_OTHER:
        return new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
            new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory())
            .setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
      default:
        // Any other type (C.TYPE_RTSP) throws, which stops initializePlayer.
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  /**
   * keyRequestPropertiesArray is a flat list of alternating name and value. The loop stops before
   * length - 1, so an odd trailing name is ignored: with 5 entries, i takes 0 and 2 and index 4 is
   * skipped. A null array adds no headers.
   */
  private DrmSessionManager buildDrmSessionManager(UUID uuid,
      String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
    com.google.android.exoplayer2.drm.HttpMediaDrmCallback drmCallback =
        new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(licenseUrl,
        buildHttpDataSourceFactory(false));
    if (keyRequestPropertiesArray != null) {
      for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
        drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
            keyRequestPropertiesArray[i + 1]);
      }
    }
    // FrameworkMediaDrm.newInstance throws UnsupportedDrmException when the device lacks the
    // scheme; initializePlayer catches it and shows a message.
    return new com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid,
        new com.google.android.exoplayer2.drm.ExoMediaDrm.AppManagedProvider(
            com.google.android.exoplayer2.drm.FrameworkMediaDrm.newInstance(uuid))).build(drmCallback);
  }

  private void releasePlayer() {
    if (player != null) {
      // Autoplay state and position are read before release(). Nulling the player afterwards makes
      // repeated calls do nothing and lets initializePlayer build a fresh one.
      startAutoPlay = player.getPlayWhenReady();
      updateResumePosition();
      player.release();
      player = null;
      // The selector belongs to the released player; initializePlayer builds a new one and resets
      // lastTrackGroups alongside it.
      trackSelector = null;
      eventLogger = null;
    }
  }

  /**
   * Requires a non-null player. The content position is clamped at 0, so a negative value is never
   * stored as a resume point.
   */
  private void updateResumePosition() {
    resumeWindow = player.getCurrentWindowIndex();
    resumePosition = Math.max(0, player.getContentPosition());
  }

  private void clearResumePosition() {
    // INDEX_UNSET tells initializePlayer not to seek and to let prepare reset to the default
    // position.
    resumeWindow = C.INDEX_UNSET;
    resumePosition = C.TIME_UNSET;
  }

  /**
   * Returns a new DataSource factory.
   *
   * @param useBandwidthMeter Whether to set {@link #bandwidthMeter} as a listener to the new
   *                          DataSource factory.
   * @return A new DataSource factory.
   */
  private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
    return ((DemoApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
  }

  /**
   * Returns a new HttpDataSource factory.
   *
   * @param useBandwidthMeter Whether to set {@link #bandwidthMeter} as a listener to the new
   *                          DataSource factory.
   * @return A new HttpDataSource factory.
   */
  private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
    return ((DemoApplication) getApplication()).buildHttpDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
  }

  // Player.EventListener implementation

  private long resumePosition;
  /**
   * Written by updateResumePosition on release, on an error and after a discontinuity during an
   * error; read and consumed by initializePlayer.
   */
  private int resumeWindow;

  @Override
  public void onIsLoadingChanged(boolean isLoading) {
    // Do nothing.
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    Log.d("State player: ", "" + playbackState);
    // These logs call player directly and rely on the callback arriving only while a player
    // exists.
    Log.d("State WindowIndex: ", "" + player.getCurrentWindowIndex());
    Log.d("State PeriodIndex: ", "" + player.getCurrentPeriodIndex());
    // STATE_READY ends the loading overlay once, and STATE_IDLE brings it back. The buffering flag
    // keeps each transition from repeating.
    if (playbackState == Player.STATE_READY && buffering) {
      buffering = false;
      progressLayout.setVisibility(View.GONE);
      startBufferTimer(false);
    }
    // The ad is paused and hidden only in STATE_READY with playWhenReady. In every other case it
    // is resumed and shown again.
    if (playbackState == Player.STATE_READY && playWhenReady) {
      if (adView != null && adView.getVisibility() == View.VISIBLE) {
        adView.pause();
        adView.setVisibility(View.GONE);
      }
    } else {
      if (adView != null && adView.getVisibility() == View.GONE) {
        adView.resume();
        adView.setVisibility(View.VISIBLE);
      }
    }
    if (playbackState == Player.STATE_IDLE && !buffering) {
      buffering = true;
      progressLayout.setVisibility(View.VISIBLE);
      startBufferTimer(true);
    }
    if (playbackState == Player.STATE_BUFFERING) {
      // STATE_BUFFERING also re-shows the loading overlay through showResumeDialog.
      showResumeDialog();
    }
    if (playbackState == Player.STATE_ENDED) {
      onPlaybackEnded();
      showToast("The End");
    }
    updateControls();
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
    // Do nothing.
  }

  /**
   * Called when the window index changes. It first blanks lastDuration on the previous episode's
   * mark row, so showResumeDialog will not offer to resume it. It then finds or creates the mark
   * row for the new episode and updates the per-serial history row.
   */
  private void saveMark() {
    contentValues.clear();
    contentValues.put("lastDuration", "");
    database.update("mark", contentValues, "_id=" + videoId, null);
    // Episode rows are matched by their name: the 1-based absolute index plus a fixed suffix. For
    // example firstIndex 4 and currentIndex 2 give "7" followed by the suffix.
    Cursor dbCursor = database.query("mark", new String[]{"_id"}, "idSerial=? and translate=? and name=?",
        new String[]{String.valueOf(serialId), String.valueOf(translate),
            String.valueOf(firstIndex + currentIndex + 1) + " Серия"}, null, null, null);
    if (dbCursor.getCount() > 0) {
      dbCursor.moveToFirst();
      // The existing row is reused; getInt reads the long _id as an int.
      videoId = dbCursor.getInt(0);
    } else {
      contentValues.clear();
      contentValues.put("idSerial", serialId);
      contentValues.put("translate", translate);
      contentValues.put("name", String.valueOf(firstIndex + currentIndex + 1) + " Серия");
      // insert returns the new row id, or -1 if the insert fails, and that value becomes videoId.
      videoId = database.insert("mark", null, contentValues);
    }
    dbCursor.close();
    // History is keyed by serial only, so switching translation updates the same row rather than
    // adding one.
    dbCursor = database.query("history", new String[]{"_id"}, "idSerial=?",
        new String[]{String.valueOf(serialId)}, null, null, null);
    contentValues.clear();
    if (dbCursor.getCount() > 0) {
      contentValues.put("last", AppSettings.episodeNames.get(firstIndex + currentIndex));
      database.update("history", contentValues, "idSerial = ?", new String[]{String.valueOf(serialId)});
    } else {
      contentValues.put("idSerial", serialId);
      contentValues.put("translate", translate);
      contentValues.put("last", AppSettings.episodeNames.get(firstIndex + currentIndex));
      contentValues.put("urlSerial", AppSettings.serialUrl);
      contentValues.put("name", AppSettings.currentTitle);
      database.insert("history", null, contentValues);
    }
    dbCursor.close();
    // Raises the shared flag in AppSettings so readers of it can tell that history changed.
    AppSettings.historyChanged = true;
    Toast.makeText(this, AppSettings.episodeNames.get(firstIndex + currentIndex), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onSwipeLeft() {

  }

  @Override
  public void onSwipeRight() {

  }

  @Override
  public void onBrightnessUpSwipe() {
    if (!autoBrightness) {
      audioSeeker.setVisibility(View.GONE);
      brightnessSeeker.setVisibility(View.VISIBLE);
      // Adds one step, capped at 255; for example 250 + 15 = 265 is clamped to 255.
      if (brightnessSeeker.getProgress() + brightnessStep <= 255) {
        brightnessSeeker.setProgressAndThumb(brightnessSeeker.getProgress() + brightnessStep);
      } else {
        brightnessSeeker.setProgressAndThumb(255);
      }
    }
  }

  @Override
  public void onBrightnessDownSwipe() {
    if (!autoBrightness) {
      audioSeeker.setVisibility(View.GONE);
      brightnessSeeker.setVisibility(View.VISIBLE);
      // The floor is 5 rather than 0; for example 12 - 15 = -3 is raised to 5.
      if (brightnessSeeker.getProgress() - brightnessStep >= 5) {
        brightnessSeeker.setProgressAndThumb(brightnessSeeker.getProgress() - brightnessStep);
      } else {
        brightnessSeeker.setProgressAndThumb(5);
      }
    }
  }

  @Override
  public void onVolumeUpSwipe() {
    audioSeeker.setVisibility(View.VISIBLE);
    brightnessSeeker.setVisibility(View.GONE);
    // One volume index per swipe, capped at the fixed value 15 rather than the stream maximum from
    // AudioManager.
    if (audioSeeker.getProgress() < 15) {
      audioSeeker.setProgressAndThumb(audioSeeker.getProgress() + 1);
    } else {
      audioSeeker.setProgressAndThumb(15);
    }
  }

  @Override
  public void onVolumeDownSwipe() {
    Log.d("downVolSwipe :", "true");
    audioSeeker.setVisibility(View.VISIBLE);
    brightnessSeeker.setVisibility(View.GONE);
    // Lowers by one index, floored at 0.
    if (audioSeeker.getProgress() > 0) {
      audioSeeker.setProgressAndThumb(audioSeeker.getProgress() - 1);
    } else {
      audioSeeker.setProgressAndThumb(0);
    }
  }

  @Override
  public void onTap() {
    // A tap first clears either adjustment bar, then flips the playback controller.
    if (brightnessSeeker.getVisibility() == View.VISIBLE) {
      brightnessSeeker.setVisibility(View.GONE);
    }
    if (audioSeeker.getVisibility() == View.VISIBLE) {
      audioSeeker.setVisibility(View.GONE);
    }
    toggleControlsVisibility();
  }

  private void toggleControlsVisibility() {
    Log.d("Bar", "toggleControlsVisibility");
    // Uses the cached visibility from onVisibilityChange, so the toggle follows the controller's
    // real state, including auto-hide.
    if (controllerVisibility == View.VISIBLE) {
      playerView.hideController();
    } else {
      playerView.showController();
    }
  }

  private void showResumeDialog() {
    // Also re-shows the loading overlay whenever the player enters buffering while the overlay is
    // hidden.
    if (!buffering) {
      buffering = true;
      progressLayout.setVisibility(View.VISIBLE);
      startBufferTimer(true);
    }
    if (!resumeDialogShown) {
      resumeDialogShown = true;
      // Reads the saved position of the current mark row. An empty value, which saveMark writes
      // when an episode is left, skips the prompt.
      Cursor dbCursor = database.query("mark", new String[]{"lastDuration"}, "_id = " + videoId, null, null, null, null);
      if (dbCursor.getCount() > 0) {
        dbCursor.moveToFirst();
        if (!TextUtils.isEmpty(dbCursor.getString(0))) {
          // The stored value is the millisecond position written by onPause; Integer.parseInt
          // throws on text that is not an int.
          final int position = Integer.parseInt(dbCursor.getString(0));
          // Playback is held until a choice is made or resumeMode decides automatically.
          player.setPlayWhenReady(false);
          AlertDialog.Builder builder =
              new AlertDialog.Builder(this);
          builder.setTitle("Player")
              .setMessage("Продолжить воспроизведение?")
              .setCancelable(true)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling or pressing the negative button resumes without seeking; only the
                // positive button jumps to the saved position.
                @Override
                public void onCancel(DialogInterface dialog) {
                  player.setPlayWhenReady(true);
                }
              })
              .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  player.seekTo(position);
                  player.setPlayWhenReady(true);
                }
              })
              .setNegativeButton("Воспроизвести сначала", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  player.setPlayWhenReady(true);
                }
              });
          AlertDialog dialog = builder.create();
          // resumeMode 0 asks the user, 1 seeks to the saved position without asking, and any
          // other value plays on from the current position. The dialog is built in every case but
          // shown only for mode 0.
          if (AppSettings.resumeMode == 0) dialog.show();
          else if (AppSettings.resumeMode == 1) {
            player.seekTo(position);
            player.setPlayWhenReady(true);
          } else player.setPlayWhenReady(true);
        }
      }
      dbCursor.close();
    }
  }

  // SeekBar listener
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // The activity listens only to the brightness bar, so its progress, 0–255, becomes the window
    // brightness.
    setScreenBrightness(progress);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    // Item transitions in the playlist, automatic or seeked, change the window index. currentIndex
    // starts at 0, so the first item does not trigger saveMark until the index changes.
    int newIndex = player.getCurrentWindowIndex();
    if (newIndex != currentIndex) {
      currentIndex = newIndex;
      Log.d("saveMark", "from onPositionDiscontinuity");
      saveMark();
    }
    // After an error the resume point follows each discontinuity, so the next initializePlayer
    // seeks to the latest spot.
    if (playerError) {
      updateResumePosition();
    }
  }

  @Override
  public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
    // Do nothing.
  }

  @Override
  public void onTimelineChanged(Timeline timeline, int reason) {
    // Do nothing.
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    String errorString = null;
    // Only a renderer error with a decoder initialization cause gets a specific toast. Every other
    // error opens the dialog instead.
    if (e.type == ExoPlaybackException.TYPE_RENDERER) {
      Exception cause = e.getRendererException();
      if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
        // Special case for decoder initialization failures.
        com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
            (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
        // A null codecInfo means no decoder was found: either querying failed or no matching,
        // optionally secure, decoder exists. Otherwise a decoder was found but could not be
        // created.
        if (decoderInitializationException.codecInfo == null) {
          if (decoderInitializationException.getCause()
              instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
            errorString = getString(R.string.error_querying_decoders);
          } else if (decoderInitializationException.secureDecoderRequired) {
            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
          } else {
            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
          }
        } else {
          errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
        }
      }
    }
    if (errorString != null) {
      showToast(errorString);
    } else {
      // The dialog cannot be cancelled; OK opens MainActivity with CLEAR_TOP, which clears the
      // activities above an existing MainActivity.
      AlertDialog.Builder builder =
          new AlertDialog.Builder(this);
      builder.setTitle("Ошибка")
          .setMessage("Ссылка скорее всего устарела, " +
              "нажмите на кнопку Play в главном экране, " +
              "и вы ничего не потеряете)").setCancelable(false)
          .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(PlayerActivity.this, MainActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
            }
          });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
    playerError = true;
    // A live stream that fell behind its window restarts at the live edge: the resume point is
    // cleared and the existing player is prepared again. Any other error keeps the position for a
    // later retry.
    if (isBehindLiveWindow(e)) {
      clearResumePosition();
      initializePlayer();
    } else {
      updateResumePosition();
      updateControls();
      onPlaybackEnded();
    }
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups,
      com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
    System.out.println("onTracksChanged");
    updateControls();
    // The unsupported-track warnings run only when the track groups object changed, so repeated
    // callbacks for the same groups do not toast again.
    if (trackGroups != lastTrackGroups) {
      com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
          trackSelector.getCurrentMappedTrackInfo();
      if (mappedTrackInfo != null) {
        if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
          showMessageResource(R.string.error_unsupported_video);
        }
        if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
          showMessageResource(R.string.error_unsupported_audio);
        }
      }
      lastTrackGroups = trackGroups;
    }
    // Same index check as in onPositionDiscontinuity; because currentIndex is updated first,
    // whichever callback sees a change first calls saveMark, and the other does not repeat it.
    int newIndex = player.getCurrentWindowIndex();
    if (newIndex != currentIndex) {
      currentIndex = newIndex;
      Log.d("saveMark", "from onTracksChanged");
      saveMark();
    }
  }

  // User controls

  private void updateControls() {

  }

  // Activity utility methods

  private void onPlaybackEnded() {

  }

  private void showMessageResource(int messageResId) {
    showToast(getString(messageResId));
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  private static boolean isBehindLiveWindow(ExoPlaybackException e) {
    // Only source errors are examined. The whole cause chain is then searched for
    // BehindLiveWindowException.
    if (e.type != ExoPlaybackException.TYPE_SOURCE) return false;
    Throwable cause = e.getSourceException();
    while (cause != null) {
      if (cause instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) return true;
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * TimerTask runs on the timer's thread, so the view change is posted to the UI thread.
   */
  private class HideBrightnessTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          brightnessSeeker.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Runs on the timer's thread and posts the hide to the UI thread.
   */
  private class HideVolumeTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          audioSeeker.setVisibility(View.GONE);
        }
      });
    }
  }

  private void startBufferTimer(boolean start) {
    if (showBufferInfo) {
      // Any running timer is always cancelled. A new one is started only when start is true, and
      // nothing happens at all when buffer info is off.
      if (bufferTimer != null) {
        bufferTimer.cancel();
      }
      if (start) {
        bufferTimer = new Timer();
        // The first run is immediate and later runs come every 250 ms, four updates a second.
        bufferTimer.scheduleAtFixedRate(new BufferUpdateTask(), 0, 250);
      }
    }
  }

  private class BufferUpdateTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Skipped while paused (set in onPause, cleared in onResume) and while no player was built.
          if (!paused && player != null) {
            bufferText.setText("Буферизация " + player.getBufferedPercentage() + "%");
            // When buffering reports 100 and the duration exceeds the position by less than 2000,
            // the player seeks to the duration.
            if (player.getBufferedPercentage() == 100 && player.getDuration() - player.getCurrentPosition() < 2000) {
              player.seekTo(player.getDuration());
            }
          }
        }
      });
    }
  }

  /**
   * Looks up the platform's status_bar_height dimension by name; if it is not found, 0 is returned
   * and the ad gets no top margin.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }
}
