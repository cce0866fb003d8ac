/*
 * Tests TabsInfoActivity, the serial screen, for serial 4127: info and poster, season buttons, the
 * favourite heart, fixing an old address, and writing an m3u playlist. The static helpers here are
 * also imported by the episode tests: open(), defaults(), rows() and insert() on the app database,
 * dialog presses and episodes(). open() stores its controller in screen so a test can later pause,
 * stop or destroy the open screen. Each database helper opens its own connection and closes it.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.xakerd.seasonhit.exp.EpisodeListFragment;
import com.obvenia.xakerd.seasonhit.utils.HttpClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The serial screen: info, seasons, favourite, old address, playlist export. */
@RunWith(RobolectricTestRunner.class)
public class SerialScreenTest {
    static final String URL = "http://seasonvar.ru/serial-4127-Northern_lighthouse.html";
    /**
     * Set by open(), so tests can take the screen through its lifecycle while a request still
     * runs.
     */
    static ActivityController<TabsInfoActivity> screen;
    @Rule public TestSite site = new TestSite();

    @Before
    public void reset() {
        defaults();
    }

    /** The settings these screens read, as after a fresh install (other tests may change them). */
    static void defaults() {
        // Chained assignments set several flags at once.
        AppSettings.lightTheme = AppSettings.useNewIcons = AppSettings.showSeriesTab = true;
        AppSettings.syncFavorites = AppSettings.horizontalSeasons = true;
        AppSettings.favoritesChanged = false;
        AppSettings.scaleMode = 0;
    }

    /** Opens the serial screen as the lists do and waits for its tabs and episodes. */
    static TabsInfoActivity open() {
        Intent intent = TabsInfoActivity.createIntent(RuntimeEnvironment.getApplication(), URL, "Сериал", true);
        // On a device the first frame builds the menu (the heart) long before the page arrives; setup()
        // runs the looper without moving the clock, so the page could come first: hold it till that frame.
        List<Runnable> held = new ArrayList<>();
        // Started AsyncTasks are collected, not run, until released below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TabsInfoActivity a;
        try {
            a = (screen = Robolectric.buildActivity(TabsInfoActivity.class, intent)).setup().get();
        } finally {
            // Restored in finally so a failing setup does not leave later tasks held.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // 100 ms of looper time builds the first frame and its menu, then the held tasks run on
        // the thread pool in the order they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The adapter appears only once the page has loaded, with two tabs.
        TestSite.waitFor("tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // The first layout selects the translation and reloads the episodes behind the progress dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Done once the reload behind the progress dialog has ended.
        TestSite.waitFor("episodes", () -> !a.progressDialog.isShowing());
        return a;
    }

    static SQLiteDatabase db() {
        // A new helper and connection per call; callers close it with try-with-resources.
        return new HitDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The rows of a query, each row's columns joined by "|". */
    static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        // The args fill the ? placeholders; both cursor and database close at the end.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // A NULL column reads as null and is appended as the text "null".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    static void insert(String table, String... pairs) {
        ContentValues v = new ContentValues();
        // Pairs alternate column and value; an odd count throws on the last name.
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        try (SQLiteDatabase db = db()) {
            db.insert(table, null, v);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String latestDialogMessage() {
        // AlertDialog shows its message in android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static int resId(View v) {
        // Tells which drawable a background came from, so current and other season buttons can be
        // told apart.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the button's click posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EpisodeListFragment episodes(TabsInfoActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof EpisodeListFragment) return (EpisodeListFragment) f;
        // Reached only when no fragment of that type is attached.
        throw new AssertionError("no episode list");
    }

    @Test
    public void infoShowsTheSerialItsSeasonsAndPoster() {
        AppSettings.scaleMode = 2;   // ×2 on a density-2 screen: 8 dp × 2 = 32 px
        RuntimeEnvironment.setQualifiers("xhdpi");
        TabsInfoActivity a = open();
        assertEquals("Северный маяк 1 Сезон", text(a, R.id.activity_info_title));
        // 32 px follows the factor and density noted above.
        assertEquals(32f, ((TextView) a.findViewById(R.id.activity_info_title)).getTextSize(), 0);
        assertTrue(text(a, R.id.activity_info_description).startsWith("Смотритель маяка"));
        TextView info = a.findViewById(R.id.info_additional);
        Spanned spanned = (Spanned) info.getText();
        assertTrue(spanned.toString().contains("Жанр: детективы, драмы"));
        // The first colour span covers only the label "Жанр:".
        ForegroundColorSpan first = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals("Жанр:", spanned.subSequence(spanned.getSpanStart(first), spanned.getSpanEnd(first)).toString());

        LinearLayout seasons = a.findViewById(R.id.horizontalInfo);
        assertEquals(2, seasons.getChildCount());
        assertEquals("2 СЕЗОН", ((TextView) seasons.getChildAt(1)).getText().toString());
        // The first button, season 1, has the current-season background.
        assertEquals(R.drawable.button_draw_curr, resId(seasons.getChildAt(0)));
        assertEquals(R.drawable.button_draw, resId(seasons.getChildAt(1)));

        ImageView poster = a.findViewById(R.id.image_activity_info);
        TestSite.waitFor("cover", () -> poster.getDrawable() != null);

        info.performClick();
        // Tapping the info shows its whole text in a dialog.
        assertEquals(spanned.toString(), latestDialogMessage());

        poster.performClick();
        // The poster opens FullImageActivity for the serial id, built below to check the large
        // cover loads.
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("4127", full.getStringExtra("idSerial"));
        ImageView fullView = Robolectric.buildActivity(FullImageActivity.class, full).setup().get()
                .findViewById(R.id.full_image);
        TestSite.waitFor("full cover", () -> fullView.getDrawable() != null);

        // Opened offline: no tabs; leaving the screen and coming back restarts it all the same.
        connectivity().setActiveNetworkInfo(null);
        // A new screen from the same intent, opened offline, must only toast and survive a
        // lifecycle round.
        ActivityController<TabsInfoActivity> offline = Robolectric.buildActivity(TabsInfoActivity.class, a.getIntent()).setup();
        TestSite.waitFor("no network", () -> "Подключитесь к сети".equals(ShadowToast.getTextOfLatestToast()));
        offline.pause().stop().restart().start().resume();
    }

    static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void anotherSeasonButtonLoadsThatSeason() {
        TabsInfoActivity a = open();
        LinearLayout seasons = a.findViewById(R.id.horizontalInfo);
        // Offline the press fails: season 1 stays, in the title, the highlight and its episodes' source.
        NetworkInfo network = ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity().setActiveNetworkInfo(null);
        seasons.getChildAt(1).performClick();
        TestSite.waitFor("no network", () -> "Подключитесь к сети".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Северный маяк 1 Сезон", text(a, R.id.activity_info_title));
        assertEquals(R.drawable.button_draw_curr, resId(seasons.getChildAt(0)));
        connectivity().setActiveNetworkInfo(network);
        // The LostFilm reload still reads season 1, proving the failed press did not switch
        // seasons.
        episodes(a).translateSpinner.setSelection(1);
        TestSite.waitFor("LostFilm", () -> AppSettings.sdUrls.get(0).endsWith("_lf.mp4"));
        assertTrue(AppSettings.sdUrls.get(0).endsWith("s1e1_lf.mp4"));
        // The same button again retries.
        seasons.getChildAt(1).performClick();
        // Done when season 2 is highlighted and its two episodes are in the adapter.
        TestSite.waitFor("season 2", () -> resId(seasons.getChildAt(1)) == R.drawable.button_draw_curr
                && episodes(a).seriesAdapter.getCount() == 2);
        assertEquals(R.drawable.button_draw, resId(seasons.getChildAt(0)));
        assertEquals("Северный маяк 2 Сезон", text(a, R.id.activity_info_title));
        assertEquals("http://seasonvar.ru/serial-4598-Northern_lighthouse.html", AppSettings.serialUrl);
        assertTrue(AppSettings.sdUrls.get(0).endsWith("7f_northern_lighthouse_s2e1.mp4"));

        // Back closes the screen before another season's load ends: nothing breaks.
        seasons.getChildAt(0).performClick();
        // The screen is destroyed while season 1 loads; the one-second wait lets the load end on
        // it, and the test only needs nothing to throw.
        screen.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1000;
        TestSite.waitFor("the load", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void heartAddsAndRemovesTheFavouriteHereAndOnTheSite() throws Exception {
        TabsInfoActivity a = open();
        // the site's favourites for the app's sv_ac1 cookie, which the heart's https post keeps
        HttpClient marks = new HttpClient(a.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE));
        MenuItem heart = ((Toolbar) a.findViewById(R.id.toolbar_info)).getMenu().findItem(R.id.action_favorite);
        assertEquals(R.drawable.ic_not_favorite, shadowOf(heart.getIcon()).getCreatedFromResId());

        // Called directly, as a tap on the heart would.
        a.onOptionsItemSelected(heart);
        TestSite.waitFor("added", () -> "Добавлено в Избранное".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Северный маяк 1 Сезон|" + URL + "|4127|1"),
                rows("select name, urlSerial, idSerial, number = _id from favorite"));
        assertEquals(R.drawable.ic_favorite, shadowOf(heart.getIcon()).getCreatedFromResId());
        assertTrue(AppSettings.favoritesChanged);   // the favourites tab reloads on this flag
        assertTrue(marks.fetch("http://seasonvar.ru/mark.json").contains("\"seasonId\":\"4127\""));

        a.onOptionsItemSelected(heart);
        TestSite.waitFor("removed", () -> "Удалено из Избранного".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows("select _id from favorite").size());
        assertFalse(marks.fetch("http://seasonvar.ru/mark.json").contains("4127"));
        assertEquals(R.drawable.ic_not_favorite, shadowOf(heart.getIcon()).getCreatedFromResId());

        // Back closes the screen while the heart's request runs: the answer still stores the favourite.
        a.onOptionsItemSelected(heart);
        screen.pause().stop().destroy();
        TestSite.waitFor("added after back", () -> rows("select _id from favorite").size() == 1);
    }

    /** Opens an address the site no longer has and accepts the offered fix. */
    static void acceptFix(String url, String name) {
        // Opened with the old address, the screen offers a fix in an AlertDialog; positive accepts
        // it.
        Intent intent = TabsInfoActivity.createIntent(RuntimeEnvironment.getApplication(), url, name, true);
        TabsInfoActivity a = Robolectric.buildActivity(TabsInfoActivity.class, intent).setup().get();
        TestSite.waitFor("fix offered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(a.getString(R.string.string_try_fix), latestDialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void oldAddressIsFixedThroughAutocomplete() {
        String old = "http://seasonvar.ru/serial-5263-Kedrovaya_dolina.html";
        String found = "http://seasonvar.ru/serial-5263-Kedrovaya_pad.html";
        // Rows under the old address in favourite and history should be rewritten; the 4127
        // history row must stay.
        insert("favorite", "idSerial", "5263", "urlSerial", old, "name", "Кедровая падь 1 Сезон");
        insert("history", "idSerial", "5263", "urlSerial", old, "name", "Кедровая падь 1 Сезон");
        insert("history", "idSerial", "4127", "urlSerial", URL, "name", "Северный маяк 1 Сезон");
        acceptFix(old, "Кедровая падь 1 Сезон");
        TestSite.waitFor("fixed", () -> "Адрес сериала обновлён".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("5263|" + found), rows("select idSerial, urlSerial from favorite"));
        // Rows keep their order and ids; only the address changes.
        assertEquals(Arrays.asList("5263|" + found, "4127|" + URL), rows("select idSerial, urlSerial from history order by _id"));

        // A name the autocomplete does not know: nothing is rewritten, "try later".
        String gone = "http://seasonvar.ru/serial-9061-Nowhere.html";
        insert("history", "idSerial", "9061", "urlSerial", gone, "name", "Пустошь");
        acceptFix(gone, "Пустошь");
        TestSite.waitFor("not found", () -> "Новый адрес не найден, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        // The history row keeps its address.
        assertEquals(Arrays.asList(gone), rows("select urlSerial from history where idSerial = ?", "9061"));
    }

    @Test
    public void titleExportsThePlaylist() throws Exception {
        TabsInfoActivity a = open();
        // The playlist is written here on external storage, overwriting the file on each export.
        File file = new File(Environment.getExternalStorageDirectory(), "SeasonHit/playlist.m3u");
        a.findViewById(R.id.activity_info_title).performClick();
        // Each export picks aspect ratio and quality through the dialog's buttons.
        press(DialogInterface.BUTTON_NEUTRAL);   // HD
        List<String> lines = Files.readAllLines(file.toPath());
        // One header line, then three lines per episode with the address last: 1 + 3 × 3 = 10.
        assertEquals(10, lines.size());
        assertEquals("#EXTM3U", lines.get(0));
        assertTrue(lines.get(1).contains("aspect-ratio=\"16:9\"") && lines.get(1).endsWith("Северный маяк 1 Сезон"));
        assertEquals(AppSettings.hdUrls, Arrays.asList(lines.get(3), lines.get(6), lines.get(9)));
        assertTrue(lines.get(9).startsWith("http://data-hd.datalock.ru/"));

        a.findViewById(R.id.activity_info_title).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);  // 4:3
        lines = Files.readAllLines(file.toPath());
        assertTrue(lines.get(4).contains("aspect-ratio=\"4:3\""));
        // The 4:3 choice writes SD addresses.
        assertEquals(AppSettings.sdUrls, Arrays.asList(lines.get(3), lines.get(6), lines.get(9)));

        // A file that cannot be written (a folder holds its name): the dialog goes and a toast says so.
        assertTrue(file.delete() && file.mkdir());
        a.findViewById(R.id.activity_info_title).performClick();
        press(DialogInterface.BUTTON_POSITIVE);  // 16:9
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Не удалось сохранить плейлист", ShadowToast.getTextOfLatestToast());
    }
}
