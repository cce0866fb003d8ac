/*
 * Tests the episode grid of TabsInfoActivity's EpisodeListFragment, opened through
 * SerialScreenTest.open for serial 4127 and read through its adapter and the app database. A long
 * press opens a dialog whose buttons toggle the watched mark, download the episode or fetch its
 * subtitles. A tap plays according to AppSettings.playerType: a list sent to PlayerActivity, a
 * VIEW intent, or MX Player asked for a result. Marks live in the mark table per serial and
 * translation, and each play rewrites the single history row. The static settings are reset before
 * every test because they outlive it.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.obvenia.xakerd.seasonhit.exoplayer.PlayerActivity;
import com.obvenia.xakerd.seasonhit.exp.EpisodeListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obvenia.xakerd.seasonhit.SerialScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The serial screen's episode grid: translations, marks, long press, playing by player type. */
@RunWith(RobolectricTestRunner.class)
public class SerialEpisodesTest {
    @Rule public TestSite site = new TestSite();
    TabsInfoActivity activity;
    EpisodeListFragment list;
    GridView grid;

    @Before
    public void reset() {
        // Besides the screen defaults, playAll sends the rest of the season, directPlay off puts a
        // chooser before an outside player, and subtitles are on.
        defaults();
        AppSettings.playAll = true;
        AppSettings.directPlay = false;
        AppSettings.subtitlesEnabled = true;
    }

    /**
     * Sets the three fields the helpers use; every test calls this before them.
     */
    void openList() {
        activity = open();
        list = episodes(activity);
        grid = list.getView().findViewById(R.id.gridView);
    }

    /** The grid's episode buttons: their labels, "~" marking those struck through as watched. */
    List<String> buttons() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.seriesAdapter.getCount(); i++) {
            // A fresh row from the adapter reflects its current state, not rows the grid laid out
            // earlier.
            Button b = list.seriesAdapter.getView(i, null, grid).findViewById(R.id.btn1);
            out.add(((b.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "~" : "") + b.getText());
        }
        return out;
    }

    void longPress(int position) {
        // The listener is called directly, with the position as both position and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    void play(int position) {
        grid.performItemClick(null, position, position);
    }

    Intent started() {
        // Each call takes the next started intent off the queue, or null if none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The target of a chooser is carried in EXTRA_INTENT; its data is the address offered.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    static List<String> marks() {
        // Only marks of serial 4127 in the standard translation, sorted by name.
        return rows("select name from mark where idSerial = ? and translate = ? order by name", "4127", "Стандартный");
    }

    @Test
    public void gridShowsTheTranslationWithWatchedEpisodesStruck() {
        // Episode 2 is marked beforehand, and the favourite row lets the translation change below
        // be stored.
        insert("mark", "idSerial", "4127", "translate", "Стандартный", "name", "2 Серия");
        insert("favorite", "idSerial", "4127", "urlSerial", URL, "name", "Северный маяк 1 Сезон", "translate", "Стандартный");
        openList();
        assertEquals(Arrays.asList("1 Серия (SD,HD)", "~2 Серия (SD,HD)", "3 Серия (SD,HD)"), buttons());

        // Index 1 is LostFilm; selecting it reloads the episodes, whose labels then show SD only.
        list.translateSpinner.setSelection(1);
        TestSite.waitFor("LostFilm", () -> buttons().get(0).equals("1 Серия (SD)"));
        assertTrue(AppSettings.sdUrls.get(0).endsWith("_lf.mp4"));
        // marks are kept per translation
        assertEquals(Arrays.asList("1 Серия (SD)", "2 Серия (SD)", "3 Серия (SD)"), buttons());
        // The favourite row's translation follows the spinner.
        assertEquals(Arrays.asList("LostFilm"), rows("select translate from favorite"));

        longPress(0);
        // Neutral asks for subtitles, and LostFilm's subtitle list holds only empty strings.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Субтитры не найдены", ShadowToast.getTextOfLatestToast());

        // Offline the other translation's reload fails: a toast, and the progress dialog goes.
        connectivity().setActiveNetworkInfo(null);
        // Going back to the standard translation needs a reload, which fails offline.
        list.translateSpinner.setSelection(0);
        TestSite.waitFor("no network", () -> "Подключитесь к сети".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void longPressTogglesTheMarkAndOffersDownloadAndSubtitles() {
        openList();
        longPress(0);
        // Positive toggles the mark, so the second press below removes it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1 Серия"), marks());
        assertTrue(buttons().get(0).startsWith("~"));
        longPress(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, marks().size());

        // The HD box is saved as isHd, which the download below follows.
        CheckBox hd = list.getView().findViewById(R.id.chkHD);
        hd.performClick();
        assertTrue(activity.getSharedPreferences("MyPreferences", 0).getBoolean("isHd", false));
        longPress(1);
        // Negative downloads episode 2 through a chooser with its HD address; it also marks the
        // episode and writes history.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AppSettings.hdUrls.get(1), chosen(started()));
        assertEquals(Arrays.asList("2 Серия"), marks());
        assertEquals(Arrays.asList(AppSettings.episodeNames.get(1)), rows("select last from history"));

        longPress(2);
        // Neutral on episode 3 offers its subtitle file with the text/vtt type.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = started();
        assertEquals(AppSettings.subtitleUrls.get(2), chosen(chooser));
        assertEquals("text/vtt", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void builtInPlayerGetsTheListAndHistoryKeepsOneRow() {
        openList();
        ((CheckBox) list.getView().findViewById(R.id.chkHD)).performClick();
        // With HD and playAll, playing episode 2 sends it and every later one: hdUrls 1 and 2,
        // starting at index 1.
        play(1);
        Intent intent = started();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.google.android.exoplayer.demo.action.VIEW_LIST", intent.getAction());
        assertArrayEquals(new String[]{AppSettings.hdUrls.get(1), AppSettings.hdUrls.get(2)}, intent.getStringArrayExtra("uri_list"));
        assertArrayEquals(new String[]{AppSettings.subtitleUrls.get(1), AppSettings.subtitleUrls.get(2)},
                intent.getStringArrayExtra("subtitle_list"));
        assertEquals("4127", intent.getStringExtra("idSerial"));
        assertEquals("Стандартный", intent.getStringExtra("translate"));
        assertEquals(1, intent.getIntExtra("firstIndex", -1));
        // idVideo is the _id of the mark row the play created.
        long idVideo = intent.getLongExtra("idVideo", -1);
        assertEquals(Arrays.asList(idVideo + "|2 Серия"), rows("select _id, name from mark"));
        assertEquals(Arrays.asList("4127|" + AppSettings.episodeNames.get(1) + "|" + URL + "|Северный маяк 1 Сезон"),
                rows("select idSerial, last, urlSerial, name from history"));

        // playAll off and the HD box toggled back off: only episode 3's SD address is sent.
        AppSettings.playAll = false;
        ((CheckBox) list.getView().findViewById(R.id.chkHD)).performClick();
        play(2);
        assertArrayEquals(new String[]{AppSettings.sdUrls.get(2)}, started().getStringArrayExtra("uri_list"));
        // History keeps one row and only changes its last episode.
        assertEquals(Arrays.asList(AppSettings.episodeNames.get(2)), rows("select last from history"));
        play(1);
        // Replaying episode 2 reuses its mark row, so the id is the same.
        assertEquals(idVideo, started().getLongExtra("idVideo", -1));
        assertEquals(Arrays.asList(AppSettings.episodeNames.get(1)), rows("select last from history"));
    }

    @Test
    public void outsidePlayerGetsAViewIntentDirectOrThroughAChooser() {
        openList();
        // Type 1 is an outside player; with directPlay the VIEW intent goes out bare, without it
        // through a chooser.
        AppSettings.playerType = 1;
        AppSettings.directPlay = true;
        play(0);
        Intent direct = started();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals(AppSettings.sdUrls.get(0), direct.getDataString());
        AppSettings.directPlay = false;
        play(0);
        assertEquals(AppSettings.sdUrls.get(0), chosen(started()));
        // Two plays of episode 1 leave a single mark.
        assertEquals(Arrays.asList("1 Серия"), marks());
    }

    @Test
    public void mxPlayerIsAskedForOrMarksTheRangeItReturns() {
        openList();
        AppSettings.playerType = 3;   // the free MX Player, not installed
        AppSettings.subtitlesEnabled = false;
        // Without the package, a toast asks for it and nothing starts.
        play(0);
        assertEquals("Установите MXPlayer", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        AppSettings.playerType = 2;   // MX Player Pro, installed

        // Registering the package lets the pro player be found.
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.pro";
        mx.applicationInfo = new ApplicationInfo();
        mx.applicationInfo.packageName = mx.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);

        // From episode 1 the player returns episode 2: episodes 1..2 are marked.
        ShadowActivity.IntentForResult sent = playForResult(0, 1);
        assertEquals("com.mxtech.videoplayer.pro", sent.intent.getPackage());
        // The player gets all three episodes whatever the start.
        assertEquals(3, ((Parcelable[]) sent.intent.getParcelableArrayExtra("video_list")).length);
        // Everything from the start to the returned episode is marked, and history moves to the
        // returned one.
        assertEquals(Arrays.asList("1 Серия", "2 Серия"), marks());
        assertEquals(Arrays.asList(AppSettings.episodeNames.get(1)), rows("select last from history"));

        // From episode 3 back to episode 2.
        try (SQLiteDatabase db = db()) {
            db.delete("mark", null, null);
        }
        // Starting at 3 and returning 2 marks from the lower to the upper episode, 2 to 3.
        playForResult(2, 1);
        assertEquals(Arrays.asList("2 Серия", "3 Серия"), marks());
    }

    ShadowActivity.IntentForResult playForResult(int position, int returned) {
        play(position);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // A request started from a support fragment carries the fragment's index above the low 16
        // bits, which hold its own code, 1 here.
        assertEquals(1, sent.requestCode & 0xffff);
        // The result's data is the address of the episode where playback stopped, here
        // sdUrls[returned].
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(AppSettings.sdUrls.get(returned))));
        return sent;
    }

    @Test
    public void buildUrlListTakesHdOnlyWhereThere() {
        // With sd s0..s2 and HD only for episode 1, HD is taken only where non-empty.
        AppSettings.sdUrls.clear();
        AppSettings.sdUrls.addAll(Arrays.asList("s0", "s1", "s2"));
        AppSettings.hdUrls.clear();
        AppSettings.hdUrls.addAll(Arrays.asList("", "h1", ""));
        assertArrayEquals(new String[]{"s0", "h1", "s2"}, EpisodeListFragment.buildUrlList(0, true, true));
        // The first argument is the start index, the second asks for HD, and the third for every
        // later episode: (1, false, true) gives s1 and s2.
        assertArrayEquals(new String[]{"s1", "s2"}, EpisodeListFragment.buildUrlList(1, false, true));
        assertArrayEquals(new String[]{"h1"}, EpisodeListFragment.buildUrlList(1, true, false));
        // (2, true, false) gives s2 alone, since episode 3 has no HD.
        assertArrayEquals(new String[]{"s2"}, EpisodeListFragment.buildUrlList(2, true, false));
    }
}
