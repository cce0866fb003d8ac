/*
 * Robolectric tests that launch PlayerActivity through open(), which builds the list intent the
 * episode list uses, and then drive the ExoPlayer the activity attaches to its PlayerView. Each
 * test first writes the rows it needs into the app's own mark and history tables, then checks what
 * the activity left behind: rows read back with cell(), shared preferences, toasts, dialogs, the
 * music stream volume and the window brightness. setUp resets the static AppSettings fields the
 * activity reads. Every controller a test builds is kept in opened so that tearDown can close it.
 */
package com.obvenia.xakerd.seasonhit.exoplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.MainActivity;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.TestSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlayerActivity, started as EpisodeListFragment.playEpisode starts it, driven past the hash check. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * SERIAL and VOICE go both into the mark rows and into the idSerial and translate extras, so
     * the activity's lookups and the test's queries meet on the same rows.
     */
    private static final String SERIAL = "4127";
    private static final String VOICE = "Стандартный";

    @Rule
    public TestSite site = new TestSite();

    /**
     * Every controller a test builds, including the DRM one, is kept here so tearDown can end
     * those still alive.
     */
    private final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // AppSettings fields are static and outlive a test, so each is reset here; some tests then
        // change showBuffering or resumeMode before opening.
        AppSettings.showBuffering = true;
        AppSettings.resumeMode = 0;
        AppSettings.historyChanged = false;
        // These names follow the "N Серия" form that mark() writes, with index 0 being episode 1.
        AppSettings.episodeNames = new ArrayList<>(Arrays.asList("1 Серия", "2 Серия", "3 Серия"));
        // serialUrl and currentTitle are expected back in a new history row's urlSerial and name
        // columns.
        AppSettings.serialUrl = "http://seasonvar.ru/serial-4127-Northern_lighthouse.html";
        AppSettings.currentTitle = "Северный маяк 1 Сезон";
        // The app's own helper on the Robolectric application, so rows written here are the ones
        // the activity reads and updates.
        db = new HitDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        // Takes each activity still alive through pause, stop and destroy, the order the lifecycle
        // requires, before the next test runs.
        for (ActivityController<PlayerActivity> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** The mark row playEpisode finds or inserts for the episode; its id is the "idVideo" extra. */
    private long mark(int episode, String lastDuration) {
        // lastDuration is the stored position as text, null for none; the pause test finds "800"
        // after seekTo(800), so it is in milliseconds. insert returns the new row id, or -1 if the
        // insert fails.
        ContentValues cv = new ContentValues();
        cv.put("idSerial", SERIAL);
        cv.put("translate", VOICE);
        cv.put("name", episode + " Серия");
        cv.put("lastDuration", lastDuration);
        return db.insert("mark", null, cv);
    }

    /** Starts the player as playEpisode does on the episodes firstIndex+1.., the given uris first. */
    private PlayerActivity open(int firstIndex, long idVideo, int count, boolean subtitles, String... uris) {
        String[] urls = new String[count];
        String[] subs = new String[count];
        // Entry i is episode firstIndex+i+1: open(1, id, 1, false) gives one url ending in
        // s1e2.mp4. uris replace the first entries, as the unanswered and missing URLs do.
        for (int i = 0; i < count; i++) {
            urls[i] = i < uris.length ? uris[i]
                    : "http://cdn.seasonvar.ru/video/7f_northern_lighthouse_s1e" + (firstIndex + i + 1) + ".mp4";
            subs[i] = "http://cdn.seasonvar.ru/sub/northern_lighthouse_s1e" + (firstIndex + i + 1) + ".vtt";
        }
        // quality 0 and idVideo come back in the shared preferences the pause test reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW_LIST")
                .putExtra("uri_list", urls).putExtra("prefer_extension_decoders", true)
                .putExtra("idSerial", SERIAL).putExtra("translate", VOICE)
                .putExtra("firstIndex", firstIndex).putExtra("idVideo", idVideo).putExtra("quality", 0);
        // Subtitle urls are built for every entry but passed only when asked for; the first test
        // expects them as a Russian text/vtt track.
        if (subtitles) intent.putExtra("subtitle_list", subs).putExtra("is_subtitle", true);
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static Player player(PlayerActivity a) {
        // The player is read from the view, so this is null when the activity built none, as with
        // the DRM scheme in the last test.
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private String cell(String sql, String... args) {
        // Returns the first column of the first row as text (count(*) gives "1"), or null when no
        // row matches; the cursor is closed either way.
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void preparesListWithSubtitlesReportsTracksAndShowsBuffering() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes when this block ends, after
        // the buffer text was seen.
        try (ServerSocket silent = new ServerSocket(0)) { // answers nothing: the episode stays buffering
            PlayerActivity slow = open(0, mark(1, null), 1, false, "http://127.0.0.1:" + silent.getLocalPort() + "/7f_slow.mp4");
            TextView text = slow.findViewById(R.id.textProgress);
            // With showBuffering true from setUp, the overlay shows the buffer percentage, which
            // stays at 0 because no data arrives.
            TestSite.waitFor("the buffer text", () -> "Буферизация 0%".equals(text.getText().toString()));
            assertEquals(View.VISIBLE, slow.findViewById(R.id.progressLayout).getVisibility());
        }
        PlayerActivity a = open(0, mark(1, null), 2, true);
        assertTrue(a.isFinishing()); // the hash check; the rest runs on
        Player p = player(a);
        TestSite.waitFor("the tracks", () -> !p.getCurrentTrackGroups().isEmpty());
        // Two urls give two timeline windows, one per episode.
        assertEquals(2, p.getCurrentTimeline().getWindowCount());
        boolean avc = false, vtt = false;
        TrackGroupArray groups = p.getCurrentTrackGroups();
        // Only each group's first format is checked: one must be H.264 video and one a WebVTT
        // track in Russian.
        for (int i = 0; i < groups.length; i++) {
            Format f = groups.get(i).getFormat(0);
            avc |= "video/avc".equals(f.sampleMimeType);
            vtt |= "text/vtt".equals(f.sampleMimeType) && "ru".equals(f.language);
        }
        assertTrue(avc && vtt);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.error_unsupported_video)));
        // This means STATE_READY or STATE_ENDED; once there, the buffering overlay must be gone.
        TestSite.waitFor("ready", () -> p.getPlaybackState() >= Player.STATE_READY);
        assertEquals(View.GONE, a.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void nextItemStoresMarkAndHistoryAndShowsName() {
        long first = mark(1, null);
        ContentValues history = new ContentValues(); // as playEpisode's saveHistory leaves it
        history.put("idSerial", SERIAL);
        history.put("last", "1 Серия");
        db.insert("history", null, history);
        PlayerActivity a = open(0, first, 2, false);
        Player p = player(a);
        ((PlayerView) a.findViewById(R.id.player_view)).showController();
        a.findViewById(R.id.exo_next).performClick();
        TestSite.waitFor("the second episode", () -> p.getCurrentWindowIndex() == 1);
        assertTrue(ShadowToast.showedToast("2 Серия"));
        // No mark row existed for episode 2, so exactly one is inserted.
        assertEquals("1", cell("select count(*) from mark where idSerial=? and translate=? and name=?", SERIAL, VOICE, "2 Серия"));
        // Leaving episode 1 sets its stored position to an empty string, not to null.
        assertEquals("", cell("select lastDuration from mark where _id=?", String.valueOf(first)));
        // The existing history row is updated in place: there is still one row, and it now names
        // episode 2.
        assertEquals("1", cell("select count(*) from history where idSerial=?", SERIAL));
        assertEquals("2 Серия", cell("select last from history where idSerial=?", SERIAL));
    }

    @Test
    public void positionChangeReusesMarkAndInsertsMissingHistory() {
        // Episode 2 already has a mark row with a stored position of "900".
        long second = mark(2, "900");
        PlayerActivity a = open(0, mark(1, null), 3, false);
        Player p = player(a);
        View next = a.findViewById(R.id.exo_next);
        // The condition clicks next whenever the player is still before window 2, so the wait
        // itself walks through windows 0, 1 and 2.
        TestSite.waitFor("the last episode", () -> {
            if (p.getCurrentWindowIndex() < 2) next.performClick();
            return p.getCurrentWindowIndex() == 2;
        });
        // the episode's own mark row is reused (one row), became the target and was cleared on leaving it
        assertEquals("1", cell("select count(*) from mark where name=?", "2 Серия"));
        assertEquals("", cell("select lastDuration from mark where _id=?", String.valueOf(second)));
        // No history row existed, so exactly one is inserted, filled from the last episode, the
        // static AppSettings values and the translate extra.
        try (Cursor c = db.rawQuery("select last, urlSerial, name, translate from history where idSerial=?", new String[]{SERIAL})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(Arrays.asList("3 Серия", AppSettings.serialUrl, AppSettings.currentTitle, VOICE),
                    Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        // setUp cleared this flag, so it was set during this test.
        assertTrue(AppSettings.historyChanged);
    }

    @Test
    public void pauseStoresPositionAndReopeningOffersResume() {
        // With firstIndex 1 and one url, the activity plays episode 2 alone, as window 0.
        AppSettings.showBuffering = false; // its timer would seek the short episode to its end
        long id = mark(2, null);
        PlayerActivity a = open(1, id, 1, false);
        Player p = player(a);
        // Playback is paused and seeked to 800 ms; waiting for STATE_READY lets the seek finish
        // before the position is stored.
        p.setPlayWhenReady(false);
        p.seekTo(800);
        TestSite.waitFor("the seek", () -> p.getPlaybackState() == Player.STATE_READY);
        // Pausing the activity, without stopping it, is enough to store the position and the
        // preferences.
        opened.get(0).pause();
        assertEquals("800", cell("select lastDuration from mark where _id=?", String.valueOf(id)));
        SharedPreferences prefs = a.getSharedPreferences("MyPreferences", 0);
        // Every value is stored as a string; currentVideo is "1" with firstIndex 1 and window 0,
        // and quality is the extra's 0.
        assertEquals(Arrays.asList(SERIAL, VOICE, "1", String.valueOf(id), "0"),
                Arrays.asList(prefs.getString("idSerial", null), prefs.getString("translate", null),
                        prefs.getString("currentVideo", null), prefs.getString("idVideo", null),
                        prefs.getString("quality", null)));
        assertTrue(prefs.getBoolean("hasVisited", false));

        // Opening the same mark again with resumeMode 0 asks first: a dialog shows and playback
        // waits for the answer.
        Player again = player(open(1, id, 1, false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(again.getPlayWhenReady());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the main-thread work that the button click posted before the position is
        // read; the position is at least 800 because playback may already have moved on.
        shadowOf(getMainLooper()).idle();
        assertTrue(again.getCurrentPosition() >= 800);
        assertTrue(again.getPlayWhenReady());
    }

    @Test
    public void resumeModesResumeSilentlyOrPlayFromTheStart() {
        // Off for the same reason as in the pause test, so the checked positions are not moved to
        // the episode's end.
        AppSettings.showBuffering = false;
        AppSettings.resumeMode = 1;
        // resumeMode 1 seeks to the stored 800 ms and plays without asking.
        Player silent = player(open(0, mark(1, "800"), 1, false));
        assertTrue(silent.getCurrentPosition() >= 800);
        assertTrue(silent.getPlayWhenReady());
        AppSettings.resumeMode = 2;
        // resumeMode 2 ignores the stored position and plays from the start; neither mode shows a
        // dialog.
        Player fromStart = player(open(0, mark(1, "800"), 1, false));
        assertTrue(fromStart.getCurrentPosition() < 800);
        assertTrue(fromStart.getPlayWhenReady());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Each touch moves this on by 1000 ms, so one gesture's events never share or precede another
     * gesture's timestamps.
     */
    private long time = SystemClock.uptimeMillis();

    /** A touch on the player view at x (share of its width): a tap, or a vertical swipe of the given steps (up > 0). */
    private void touch(PlayerActivity a, float x, float steps) {
        View v = a.findViewById(R.id.player_view);
        float step = 20 * a.getResources().getDisplayMetrics().density;
        // One step is 20 dp in pixels. Screen y grows downward, so up > 0 gives a negative dy:
        // steps 2 gives dy = -2.5 steps, the half step keeping the swipe between whole steps.
        // steps 0 is a tap with no move.
        float px = v.getWidth() * x, y = v.getHeight() / 2f, dy = steps == 0 ? 0 : -(steps + Math.signum(steps) / 2) * step;
        time += 1000;
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, px, y, 0));
        if (steps != 0) v.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, px, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, px, y + dy, 0));
    }

    @Test
    public void volumeKeysSwipesAndTapMoveBarsAndToggleController() {
        PlayerActivity a = open(0, mark(1, null), 1, false);
        SeekBar volume = a.findViewById(R.id.audioSeeker);
        SeekBar brightness = a.findViewById(R.id.brightnessSeeker);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar starts at the music stream's current volume.
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(start, volume.getProgress());
        // The volume-up key raises the stream by one and shows the bar.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A right-side swipe up of 2 steps, then the volume-down key: start+1+2-1 = start+2, both
        // in the bar and in the stream.
        touch(a, 0.75f, 2);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(start + 2, volume.getProgress());
        assertEquals(start + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A left-side swipe up of 3 steps shows the brightness bar and hides the volume bar. The
        // window brightness is progress/255, so 45 gives about 0.176.
        touch(a, 0.25f, 3);
        assertEquals(View.VISIBLE, brightness.getVisibility());
        assertEquals(View.GONE, volume.getVisibility());
        assertEquals(45, brightness.getProgress());
        assertEquals(45 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);

        PlayerView view = a.findViewById(R.id.player_view);
        View decor = a.getWindow().getDecorView();
        boolean shown = view.isControllerVisible();
        // Each tap in the middle toggles the controller from whatever state it was in; when it is
        // shown both the fullscreen and hide-navigation flags are cleared, and when it is hidden
        // both are set.
        for (int i = 0; i < 2; i++) {
            touch(a, 0.5f, 0);
            shown = !shown;
            assertEquals(shown, view.isControllerVisible());
            int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            assertEquals(shown ? 0 : bars, decor.getSystemUiVisibility() & bars);
        }
        assertEquals(View.GONE, brightness.getVisibility());
    }

    @Test
    public void volumeAndBrightnessStayInBoundsUnlessBrightnessIsAutomatic() {
        PlayerActivity a = open(0, mark(1, null), 1, false);
        SeekBar volume = a.findViewById(R.id.audioSeeker);
        SeekBar brightness = a.findViewById(R.id.brightnessSeeker);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // 20 steps overshoot in each direction: volume stops at 15 going up and at 0 going down,
        // and the stream follows it to 0.
        touch(a, 0.9f, 20);
        assertEquals(15, volume.getProgress());
        touch(a, 0.9f, -20);
        assertEquals(0, volume.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Brightness stops at 255 (window brightness 1.0) going up and at 5 going down, so the
        // window keeps 5/255 rather than 0.
        touch(a, 0.1f, 20);
        assertEquals(255, brightness.getProgress());
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001);
        touch(a, 0.1f, -20);
        assertEquals(5, brightness.getProgress());
        assertEquals(5 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);

        // With the system brightness mode set to automatic, a left swipe in a new activity leaves
        // the brightness bar at 0 and hidden, and the window brightness as it was.
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        PlayerActivity auto = open(0, mark(1, null), 1, false);
        float before = auto.getWindow().getAttributes().screenBrightness;
        touch(auto, 0.1f, 3);
        assertEquals(0, ((SeekBar) auto.findViewById(R.id.brightnessSeeker)).getProgress());
        assertEquals(View.GONE, auto.findViewById(R.id.brightnessSeeker).getVisibility());
        assertEquals(before, auto.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void playbackErrorShowsDialogLeadingToMainActivity() {
        // This URL is expected to fail, so playback ends in an error.
        PlayerActivity a = open(0, mark(1, null), 1, false, "http://cdn.seasonvar.ru/missing/7f_gone.mp4");
        TestSite.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP; idle() first runs
        // what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A DRM scheme the player cannot set up: no player is built; the buffer timer ticks and a pause pass.
        Intent drm = new Intent(a.getIntent()).putExtra("drm_scheme_uuid", "1077efec-c0b2-4d02-ace3-3c1e52e2fb4b");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, drm).setup();
        opened.add(c);
        assertNull(player(c.get()));
        // 300 ms of wall-clock time give the buffer timer room to tick with no player, and the
        // pause that follows must not fail.
        long end = System.currentTimeMillis() + 300;
        TestSite.waitFor("the buffer timer", () -> System.currentTimeMillis() > end);
        c.pause();
    }
}
