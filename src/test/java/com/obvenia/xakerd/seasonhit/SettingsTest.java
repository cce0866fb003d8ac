/*
 * Drives the settings screen in Robolectric by clicking its views and checks every effect in three
 * places: the stored preferences, the static AppSettings fields, and a freshly built
 * ActivitySetting that must show the same choices again. Later tests start MainActivity to check
 * the settings it applies at launch: the tabs and their fragments, the theme colours, and the
 * fields read from preferences. The TestSite rule serves the app's network requests from a local
 * server while a test runs. The click helper idles the main looper after each click, so every
 * assertion sees the work the click posted.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, its effects, and the settings in force at the start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Starts the local server before each test and stops it after, so screens that load data on
     * start can run.
     */
    @Rule
    public TestSite site = new TestSite();

    /**
     * Read back after clicks to prove that each choice was written, not only shown.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The file name must match the one the app writes; otherwise every getBoolean or getInt
        // below would just return its default value.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // These fields are static and other tests change them, so each test resets them to the
        // light theme and the first LIGHT_THEMES entry.
        AppSettings.lightTheme = true;
        AppSettings.themeResId = AppSettings.LIGHT_THEMES[0];
    }

    private static ActivitySetting openSettings() {
        // setup() takes the activity through create, start and resume. Each call builds a new
        // instance, so a "reopened" screen must rebuild its state from the stored preferences.
        return Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Listeners and toasts may post work to the main looper; idling here runs that work before
        // the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity activity, int id) {
        // The cast works for both the check boxes and the radio buttons passed in.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** The tab titles MainActivity shows and the classes of the fragments behind them. */
    private static List<String> tabs(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Each entry is the tab text plus the fragment class name without the app package, so
            // a subpackage stays visible, as in "exp.HistoryFragment".
            tabs.add(tabLayout.getTabAt(i).getText() + " " + adapter.getItem(i).getClass().getName()
                    .replace("com.obvenia.xakerd.seasonhit.", ""));
        }
        return tabs;
    }

    private static int themeAttr(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the final colour int, or 0 for a false
        // boolean attribute such as isLightTheme.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private static long historyRows() {
        // A new helper opens the database for each count and closes it afterwards, so the count
        // reflects whatever the screen has committed.
        SQLiteDatabase db = new HitDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(db, "history");
        db.close();
        return rows;
    }

    @Test
    public void everyChoiceIsStoredMirroredAndShownAgain() {
        ActivitySetting settings = openSettings();
        // The three arrays run in parallel: index i pairs a check box with its preference key and
        // the AppSettings field it sets.
        int[] boxes = {R.id.chkAutoUpdate, R.id.chkHorizontalListSerials, R.id.chkDefault, R.id.chkAutoNext,
                R.id.chkNewUp, R.id.chkGoogleDrive, R.id.chkOldIcon, R.id.chkDataPreferences, R.id.chkFastAccess,
                R.id.chkBuff};
        String[] keys = {"autoUpdate", "horizontalListSerials", "defaultPlayer", "autoNext", "newUp",
                "isGoogleDrive", "isOldIcon", "isDataPreferences", "isFastAccess", "isBuffShow"};
        // Some fields don't follow their box's name: chkOldIcon is the inverse of useNewIcons, and
        // chkFastAccess sets startOnFavorite.
        BooleanSupplier[] fields = {() -> AppSettings.autoUpdate, () -> AppSettings.horizontalSeasons,
                () -> AppSettings.directPlay, () -> AppSettings.playAll, () -> AppSettings.loadAllUpdates,
                () -> AppSettings.isGoogleDrive, () -> !AppSettings.useNewIcons, () -> AppSettings.isDataPreferences,
                () -> AppSettings.startOnFavorite, () -> AppSettings.showBuffering};
        boolean[] stored = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            // The expected value is the opposite of the current check, so the test holds whatever
            // the defaults are.
            stored[i] = !checked(settings, boxes[i]);
            click(settings, boxes[i]);
            // Using the opposite value as the default makes a missing key fail the check instead
            // of passing by chance.
            assertEquals(keys[i], stored[i], prefs.getBoolean(keys[i], !stored[i]));
            assertEquals(keys[i], stored[i], fields[i].getAsBoolean());
        }
        // Toggling these ten boxes must not show any toast.
        assertEquals("no notice for these", 0, ShadowToast.shownToastCount());

        click(settings, R.id.radioMxplayerFree);
        click(settings, R.id.radioSubFalse);
        click(settings, R.id.radioWindowAgain);
        click(settings, R.id.radioZoom3);
        // The radios map to numbers: MX Player Free gives playerType 3, radioWindowAgain gives
        // resumeMode 2, and radioZoom3 gives scaleMode 3.
        assertEquals(3, AppSettings.playerType);
        assertFalse(AppSettings.subtitlesEnabled);
        assertEquals(2, AppSettings.resumeMode);
        assertEquals(3, AppSettings.scaleMode);
        // Each of these four choices needs a restart, but clicking all four must show the notice
        // only once.
        int[] restartChoices = {R.id.radioSmart, R.id.radioBlue, R.id.radioDark, R.id.tab_three_history};
        for (int id : restartChoices) {
            click(settings, id);
        }
        assertEquals("the restart notice once", 1, ShadowToast.shownToastCount());
        assertEquals("Перезапустите приложение", ShadowToast.getTextOfLatestToast());
        // radioSmart stores isUniversalMode as false, radioBlue stores colorMode 3, and the
        // history choice for tab three stores tabThreeMode 2.
        assertFalse(prefs.getBoolean("isUniversalMode", true));
        assertEquals(3, prefs.getInt("colorMode", 0));
        assertEquals(2, prefs.getInt("tabThreeMode", 3));

        // A second screen built from the stored preferences must check the same boxes and radios.
        ActivitySetting reopened = openSettings();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(keys[i], stored[i], checked(reopened, boxes[i]));
        }
        for (int id : new int[]{R.id.radioMxplayerFree, R.id.radioSubFalse, R.id.radioWindowAgain, R.id.radioZoom3,
                R.id.radioSmart, R.id.radioBlue, R.id.radioDark, R.id.tab_three_history}) {
            // The resource entry name is the failure message, so a failure names the radio that
            // was wrong.
            assertTrue(reopened.getResources().getResourceEntryName(id), checked(reopened, id));
        }
    }

    @Test
    public void tabOneAndTwoNeverHoldTheSameContent() {
        ActivitySetting settings = openSettings();
        // defaults: tab one the feed, tab two the favourites
        assertFalse(enabled(settings, R.id.tab_two_update));
        assertFalse(enabled(settings, R.id.tab_one_favorite));

        // Moving tab one to history disables history in tab two and frees the update choice it
        // held before.
        click(settings, R.id.tab_one_history);
        assertFalse(enabled(settings, R.id.tab_two_history));
        assertTrue("the old choice is freed", enabled(settings, R.id.tab_two_update));
        click(settings, R.id.tab_two_update);
        assertFalse(enabled(settings, R.id.tab_one_update));
        assertTrue(enabled(settings, R.id.tab_one_favorite));
        assertTrue("tab three is free", enabled(settings, R.id.tab_three_history)
                && enabled(settings, R.id.tab_three_update));
        // Modes as stored: history is 2, update is 0, and favourites is 1, the default for tab
        // two.
        assertEquals(2, prefs.getInt("tabOneMode", 0));
        assertEquals(0, prefs.getInt("tabTwoMode", 1));

        ActivitySetting reopened = openSettings();
        assertTrue(checked(reopened, R.id.tab_one_history) && checked(reopened, R.id.tab_two_update));
        assertFalse(enabled(reopened, R.id.tab_two_history));
        assertFalse(enabled(reopened, R.id.tab_one_update));
        // Favourites, which neither tab now holds, is free in both.
        assertTrue(enabled(reopened, R.id.tab_one_favorite) && enabled(reopened, R.id.tab_two_favorite));
    }

    @Test
    public void outsidePlayerEnablesDefaultPlayerAndDisablesAutoNext() {
        ActivitySetting settings = openSettings();
        // With the default player choice, the default-player box stays disabled.
        assertFalse(enabled(settings, R.id.chkDefault));
        click(settings, R.id.radioOutside);
        assertTrue(enabled(settings, R.id.chkDefault));
        assertFalse(enabled(settings, R.id.chkAutoNext));
        assertEquals(1, AppSettings.playerType);
        // The test returns to the outside player before each other choice, so every switch starts
        // from the outside state and must undo both effects.
        for (int id : new int[]{R.id.radioMxplayerPro, R.id.radioInside}) {
            click(settings, R.id.radioOutside);
            click(settings, id);
            assertFalse(enabled(settings, R.id.chkDefault));
            assertTrue(enabled(settings, R.id.chkAutoNext));
        }
        // The test ends on the outside player so the reopened screen can be checked against it.
        click(settings, R.id.radioOutside);

        ActivitySetting reopened = openSettings();
        assertTrue(checked(reopened, R.id.radioOutside));
        assertTrue(enabled(reopened, R.id.chkDefault));
        assertFalse(enabled(reopened, R.id.chkAutoNext));
    }

    @Test
    public void darkThemeDisablesTheColours() {
        ActivitySetting settings = openSettings();
        // Every child of this group must follow the theme radios: disabled for dark, enabled for
        // light.
        RadioGroup colours = settings.findViewById(R.id.radio_group_color);
        click(settings, R.id.radioDark);
        assertFalse(prefs.getBoolean("isLight", true));
        for (int i = 0; i < colours.getChildCount(); i++) {
            assertFalse(colours.getChildAt(i).isEnabled());
        }
        click(settings, R.id.radioLight);
        for (int i = 0; i < colours.getChildCount(); i++) {
            assertTrue(colours.getChildAt(i).isEnabled());
        }
        // The test ends on dark so the reopened screen must restore both the radio and the
        // disabled colours.
        click(settings, R.id.radioDark);

        ActivitySetting reopened = openSettings();
        assertTrue(checked(reopened, R.id.radioDark));
        assertFalse(enabled(reopened, R.id.radioOrange));
        assertFalse(enabled(reopened, R.id.radioBlack));
    }

    @Test
    public void clearHistoryEmptiesTheHistoryTab() {
        // These preferences put history in tab one, so MainActivity's grid lists the history rows
        // inserted below.
        prefs.edit().putBoolean("isUniversalMode", false).putInt("tabOneMode", 2).putInt("tabTwoMode", 3).commit();
        SQLiteDatabase db = new HitDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Two rows are inserted through bound arguments, so the grid must later show a count of
        // exactly 2.
        for (String id : new String[]{"4127", "3056"}) {
            db.execSQL("insert into history (idSerial, urlSerial, last, translate, name) values (?, ?, ?, ?, ?)",
                    new Object[]{id, "/serial-" + id + "-x.html", "1 серия", "Стандартный", "n" + id});
        }
        db.close();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = main.get().findViewById(R.id.gridView);
        // The grid loads in the background, so the test waits for it instead of reading it at
        // once.
        TestSite.waitFor("the history grid", () -> grid.getAdapter().getCount() == 2);

        // Pausing the main screen matches leaving it for settings; resuming it later triggers the
        // reload checked at the end.
        main.pause();
        ActivitySetting settings = openSettings();
        click(settings, R.id.btnClearHistory);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить историю?", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button must keep both rows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept on Нет", 2, historyRows());

        click(settings, R.id.btnClearHistory);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, historyRows());
        assertEquals("История удалена", ShadowToast.getTextOfLatestToast());

        main.resume(); // back on the main screen: its history tab reloads
        TestSite.waitFor("the history tab emptied", () -> grid.getAdapter().getCount() == 0);
    }

    @Test
    public void settingsChosenOnTheScreenApplyAfterRestart() {
        ActivitySetting settings = openSettings();
        // radioSmart switches MainActivity to the fragments of the exp subpackage and sets
        // expMode, as the asserts below show.
        click(settings, R.id.radioSmart);
        click(settings, R.id.tab_one_history);
        click(settings, R.id.tab_two_update);
        click(settings, R.id.radioIndigo);
        click(settings, R.id.chkOldIcon);

        // A new MainActivity reads the stored choices, so what it shows proves they are applied at
        // start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("История exp.HistoryFragment", "Обновления exp.UpdateFragment"), tabs(main));
        // radioIndigo sets the theme's colorPrimary to the indigo colour resource.
        assertEquals(ContextCompat.getColor(main, R.color.colorIndigoPrimary), themeAttr(main, R.attr.colorPrimary));
        assertTrue(AppSettings.expMode);
        assertFalse(AppSettings.useNewIcons);
    }

    @Test
    public void storedPreferencesMapToTheFieldsAtStart() {
        // The preferences are written before MainActivity starts, so they act as stored choices
        // from an earlier run.
        prefs.edit().putBoolean("isLight", false).putInt("colorMode", 4).putInt("tabOneMode", 1)
                .putInt("tabTwoMode", 2).putInt("tabThreeMode", 0).putInt("playerMode", 2).commit();
        // The fields are set against the stored values, so the asserts prove that start-up
        // overwrote them.
        AppSettings.expMode = true;
        AppSettings.useNewIcons = false;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 1 gives favourites (UpdateInfoFragment), mode 2 gives history
        // (UpdateInfoFragment3), and mode 0 gives updates, placed in tab order one to three.
        assertEquals(Arrays.asList("Избранное UpdateInfoFragment", "История UpdateInfoFragment3",
                "Обновления UpdateFragment"), tabs(main));
        assertEquals("the dark theme", 0, themeAttr(main, R.attr.isLightTheme));
        assertFalse(AppSettings.lightTheme);
        // colorMode 4 selects LIGHT_THEMES[4] even while lightTheme is false.
        assertEquals(AppSettings.LIGHT_THEMES[4], AppSettings.themeResId);
        assertTrue(AppSettings.useNewIcons);
        assertEquals(2, AppSettings.playerType);
    }
}
