/*
 * Covers MainActivity's three tabs against the TestSite rule's site: the update feed, favourites
 * and history. Each shows as a classic list or as a grid, depending on the MyPreferences keys
 * isUniversalMode and tabOneMode to tabThreeMode. Each test writes rows straight into the favorite
 * and history tables through one shared writable database and sets preferences. It then starts the
 * activity with setup() and reaches a tab's fragment, list or grid through the static helpers.
 * Loads run off the main thread, so the texts each adapter renders are polled with
 * TestSite.waitFor. Separate tests upgrade databases of versions 1 to 7 and switch the network off
 * through the ConnectivityManager shadow.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs (feed, favourites, history), the database upgrade, no network. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Serial page addresses of the test site; the number after "serial-" is the serial id that
     * favourite() and history() store as idSerial (4127, 4598, 5871, 3056, 3489).
     */
    static final String SITE = "http://seasonvar.ru/serial-", MAYAK1 = SITE + "4127-Northern_lighthouse.html",
            MAYAK2 = SITE + "4598-Northern_lighthouse.html", PAD2 = SITE + "5871-Kedrovaya_pad.html",
            FOX1 = SITE + "3056-Fox_trail.html", FOX2 = SITE + "3489-Fox_trail.html";

    @Rule
    public TestSite site = new TestSite();
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both flags are static and outlive a test, so each test starts with them false.
        AppSettings.favoritesChanged = false;
        AppSettings.historyChanged = false;
        // One writable handle is held for the whole test and used by the seeding helpers; the
        // upgrade test closes it before replacing the file.
        db = new HitDatabaseHelper(app).getWritableDatabase();
    }

    @Test
    public void startShowsTheTabsOfTheSettingsAsListsOrGrids() {
        // Each tabNMode picks tab N's content: here 2 gives history, 0 the feed and 1 favourites,
        // matching the titles below; the second start's 3 leaves the third tab out, so it shows
        // two tabs.
        prefs().putInt("tabOneMode", 2).putInt("tabTwoMode", 0).putInt("tabThreeMode", 1).commit();
        MainActivity classic = start().get();
        assertEquals(asList("История", "Обновления", "Избранное"), tabTitles(classic));
        for (int i = 0; i < 3; i++) assertTrue(tab(classic, i) instanceof ListView);

        history("Лисья тропа 2 Сезон", FOX2, "AniDub", "2 Серия");
        prefs().putBoolean("isUniversalMode", false).putInt("tabOneMode", 0).putInt("tabTwoMode", 2)
                .putInt("tabThreeMode", 3).commit();
        MainActivity exp = start().get();
        assertEquals(asList("Обновления", "История"), tabTitles(exp));
        // With universal mode off, the tabs become GridViews whose cells show their text in text1.
        AbsListView feed = tab(exp, 0), history = tab(exp, 1);
        assertTrue(feed instanceof GridView);
        TestSite.waitFor("the grid feed", () -> texts(feed, R.id.text1).size() == 5);
        assertEquals("Северный маяк 2 сезон (2 серия SD/HD)", texts(feed, R.id.text1).get(0));
        // A grid history cell joins name, translation and episode into one text.
        TestSite.waitFor("the grid history", () -> texts(history, R.id.text1).equals(asList("Лисья тропа 2 Сезон, AniDub 2 Серия")));
    }

    @Test
    public void feedShowsFiveMoreAtTheEndPutsTheNewOnTopOnRefreshAndOpensTheSerial() {
        MainActivity activity = start().get();
        ListView feed = (ListView) tab(activity, 0);
        TestSite.waitFor("the first five", () -> texts(feed, R.id.update_list_title).size() == 5);
        assertEquals(asList("Северный маяк 2 сезон (2 серия SD/HD)", "Лисья тропа 2 сезон (2 серия)",
                "Кедровая падь 2 сезон (2 серия)", "Северный маяк 2 сезон (1 серия SD/HD)", "Лисья тропа 2 сезон (1 серия)"),
                texts(feed, R.id.update_list_title));
        assertTrue(texts(feed, R.id.update_list_description).get(0).startsWith("Смотритель маяка"));
        TestSite.waitFor("the covers", () -> ((ImageView) feed.getChildAt(1).findViewById(R.id.update_list_image)).getDrawable() != null);
        // Position 0 is the header, so position 2 is the second item, the second season of Лисья
        // тропа, whose address is FOX2.
        feed.performItemClick(null, 2, 0);
        assertEquals(FOX2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));

        // the titles of the first load, as the site lists them
        NetworkHelper network = new NetworkHelper(app);
        // Reads the site's RSS directly; title element 0 belongs to the channel itself, so
        // collecting starts at 1.
        NodeList titles = network.parseXml(network.fetchText("http://seasonvar.ru/rss.php")).getElementsByTagName("title");
        List<String> firstLoad = new ArrayList<>();
        for (int i = 1; i < titles.getLength(); i++) firstLoad.add(titles.item(i).getTextContent());

        // a new episode of the season on top, then one of another season, pulled with five rows shown
        site.server.publishNextEpisode("4598");
        site.server.publishNextEpisode("5871");
        ((SwipeRefreshLayout.OnRefreshListener) fragment(activity, 0)).onRefresh();
        TestSite.waitFor("the new episodes", () -> texts(feed, R.id.update_list_title).size() == 7);
        assertTrue(texts(feed, R.id.update_list_description).get(0).contains("Следователь"));
        feed.performItemClick(null, 1, 0);
        // Position 1 is now the new Кедровая падь episode and position 2 the new Северный маяк
        // episode.
        assertEquals(PAD2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));
        feed.performItemClick(null, 2, 0);
        assertEquals(MAYAK2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));

        // Each poll scrolls far down so that the footer comes into view and five more load; the
        // wait ends at 30 titles with the end spacer in place.
        TestSite.waitFor("the rest, five at a time", () -> {
            feed.scrollListBy(10000);
            return texts(feed, R.id.update_list_title).size() == 30 && atEnd(feed);
        });
        List<String> shown = texts(feed, R.id.update_list_title);
        assertEquals(asList("Кедровая падь 2 сезон (3 серия)", "Северный маяк 2 сезон (3 серия SD/HD)"), shown.subList(0, 2));
        // The remaining 28 titles follow the first load's order exactly, so nothing was duplicated
        // or reordered by the refresh.
        assertEquals(firstLoad, shown.subList(2, shown.size()));
        assertEquals("Лисья тропа 1 сезон (3 серия)", shown.get(8));
        // Title 8 is at list position 9 because the header takes position 0.
        feed.performItemClick(null, 9, 0);
        assertEquals(FOX1, started(TabsInfoActivity.class).getStringExtra("urlSerial"));
    }

    @Test
    public void favouritesAreSyncedWithTheSiteAndFollowTheSerialScreen() {
        favourite("Северный маяк 2 Сезон", MAYAK2, "");
        favourite("Кедровая падь 2 Сезон", PAD2, "");
        ActivityController<MainActivity> main = start();
        ListView favourites = (ListView) tab(main.get(), 1);
        // the site knows none of them: they are posted, and its messages follow the names
        TestSite.waitFor("the favourites", () -> atEnd(favourites) && texts(favourites, R.id.update_list_title).equals(
                asList("Кедровая падь 2 Сезон, 2 серия", "Северный маяк 2 Сезон, 2 серия SD/HD")));
        spacersApart(favourites);

        // Position 2 is the second row after the header, the Северный маяк favourite.
        favourites.performItemClick(null, 2, 0);
        Intent serial = started(TabsInfoActivity.class);
        assertEquals(MAYAK2, serial.getStringExtra("urlSerial"));
        // The main activity is paused while the serial screen runs, so its later resume has to
        // pick up the change made there.
        main.pause();
        // saved as the heart saves it, with no translation: the serial screen opens on its episodes all the same
        TabsInfoActivity tabs = Robolectric.buildActivity(TabsInfoActivity.class, serial).setup().get();
        Toolbar toolbar = tabs.findViewById(R.id.toolbar_info);
        // Waits for the two tabs, the favourite action, a closed progress dialog and two episodes,
        // so the heart is tapped on a fully loaded screen.
        TestSite.waitFor("the serial screen", () -> tabTitles(tabs).equals(asList("Серии", "Инфо"))
                && toolbar.getMenu().findItem(R.id.action_favorite) != null && !tabs.progressDialog.isShowing()
                && SerialScreenTest.episodes(tabs).seriesAdapter.getCount() == 2);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
        TestSite.waitFor("the removal", () -> "Удалено из Избранного".equals(ShadowToast.getTextOfLatestToast()));
        // On resume the favourites reload without the removed serial.
        main.resume();
        // the site heard of it too, so the remaining favourite keeps its message
        TestSite.waitFor("the favourites without it", () -> texts(favourites, R.id.update_list_title).equals(
                asList("Кедровая падь 2 Сезон, 2 серия")));
    }

    @Test
    public void changedFavouritesComeFirstWithNewUpAndATapStoresTheMessageAsSeen() {
        favourite("Северный маяк 1 Сезон", MAYAK1, "2 серия SD/HD");
        favourite("Кедровая падь 2 Сезон", PAD2, "");
        // Each insert gets number equal to its _id, so FOX1 is the newest added, then PAD2, then
        // MAYAK1.
        favourite("Лисья тропа 1 Сезон", FOX1, "3 серия");
        prefs().putBoolean("isUniversalMode", false).putBoolean("newUp", true).putInt("tabOneMode", 1)
                .putInt("tabTwoMode", 3).commit();
        ActivityController<MainActivity> main = start();
        AbsListView grid = tab(main.get(), 0);
        View loader = fragment(main.get(), 0).getView().findViewById(R.id.layout_loader);
        List<String> changedFirst = asList("Северный маяк 1 Сезон, 3 серия SD/HD", "Лисья тропа 1 Сезон, 3 серия",
                "Кедровая падь 2 Сезон, 2 серия");
        // A hidden loader marks the end of the load; MAYAK1 leads while its stored message differs
        // from the site's, and the other two follow newest first.
        TestSite.waitFor("the favourites", () -> loader.getVisibility() == View.GONE && texts(grid, R.id.text1).equals(changedFirst));

        grid.performItemClick(null, 0, 0);
        assertEquals(MAYAK1, started(TabsInfoActivity.class).getStringExtra("urlSerial"));
        // Tapping stored the site's message as the seen one, so the row no longer counts as
        // changed.
        assertEquals("3 серия SD/HD", DatabaseUtils.stringForQuery(db,
                "select message from favorite where idSerial = ?", new String[]{"4127"}));
        // After the reload MAYAK1 falls to its place as the oldest, behind FOX1 and PAD2.
        main.pause().resume();
        TestSite.waitFor("the newest added first", () -> texts(grid, R.id.text1).equals(
                asList(changedFirst.get(1), changedFirst.get(2), changedFirst.get(0))));
    }

    @Test
    public void historyShowsTheNewestFirstAndFollowsChanges() {
        history("Северный маяк 1 Сезон", MAYAK1, "Стандартный", "3 Серия");
        history("Лисья тропа 2 Сезон", FOX2, "AniDub", "2 Серия");
        prefs().putInt("tabOneMode", 2).putInt("tabTwoMode", 3).commit();
        ActivityController<MainActivity> main = start();
        ListView history = (ListView) tab(main.get(), 0);
        TestSite.waitFor("the history", () -> atEnd(history) && texts(history, R.id.update_list_title).equals(
                asList("Лисья тропа 2 Сезон, AniDub 2 Серия", "Северный маяк 1 Сезон, 3 Серия")));
        spacersApart(history);
        assertTrue(texts(history, R.id.update_list_description).get(0).startsWith("Девочка-лиса"));
        TestSite.waitFor("the covers", () -> ((ImageView) history.getChildAt(1).findViewById(R.id.update_list_image)).getDrawable() != null);

        // what the episode list stores when an episode is played
        db.delete("history", "idSerial = ?", new String[]{"4127"});
        history("Северный маяк 1 Сезон", MAYAK1, "LostFilm", "1 Серия");
        AppSettings.historyChanged = true;
        main.pause().resume();
        TestSite.waitFor("the changed history", () -> texts(history, R.id.update_list_title).equals(
                asList("Северный маяк 1 Сезон, LostFilm 1 Серия", "Лисья тропа 2 Сезон, AniDub 2 Серия")));
        // Position 2, the second row after the header, is now the FOX2 entry.
        history.performItemClick(null, 2, 0);
        assertEquals(FOX2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));
    }

    @Test
    public void oldDatabasesOpenAtVersion8WithTheirFavouritesKept() {
        db.close();
        // each version's schema, as HitDatabaseHelper.onUpgrade's steps imply: version v is steps 0..v
        String[] steps = {"create table favorite (_id integer primary key autoincrement, idSerial text, urlSerial text, name text)",
                "create table mark (_id integer primary key autoincrement, idSerial text, name text, translate text)",
                "alter table mark add column lastDuration text",
                "alter table favorite add column message text; create table speed (_id integer primary key autoincrement,"
                        + " idSerial text, name text, description text, additional text, block integer, date text,"
                        + " urlSerial text, translate text)",
                "create table history (_id integer primary key autoincrement, idSerial text, urlSerial text, last text,"
                        + " translate text, name text)",
                "alter table favorite add column translate text",
                "alter table favorite add column number integer default 0 not null",
                "alter table favorite add column newMessage text"};
        // For each old version the file is rebuilt from scratch by running steps 0 up to that
        // version, with "; " separating the two statements of step 3. A favourite is stored with
        // the placeholder idSerial 311, and the version number is set before closing.
        for (int version = 1; version <= 7; version++) {
            app.deleteDatabase("databaseHit.db");
            SQLiteDatabase old = app.openOrCreateDatabase("databaseHit.db", Context.MODE_PRIVATE, null);
            for (int i = 0; i <= version; i++)
                for (String sql : steps[i].split("; ")) old.execSQL(sql);
            old.execSQL("insert into favorite (idSerial, urlSerial, name) values (?, ?, ?)",
                    new Object[]{"311", MAYAK2, "Северный маяк 2 Сезон"});
            old.setVersion(version);
            old.close();

            String at = "from version " + version;
            // Opening through HitDatabaseHelper runs its upgrade from the stored version to 8.
            SQLiteDatabase upgraded = new HitDatabaseHelper(app).getWritableDatabase();
            assertEquals(at, 8, upgraded.getVersion());
            Cursor c = upgraded.rawQuery("select idSerial, name, number, newMessage from favorite", null);
            assertTrue(at, c.moveToFirst());
            // The upgrade takes idSerial from the stored address: 4598 replaces 311.
            assertEquals(at, "4598", c.getString(0));
            assertEquals(at, "Северный маяк 2 Сезон", c.getString(1));
            // For versions 1 to 5 the upgrade adds number, and the row gets 1; versions 6 and 7
            // already had the column with default 0, so no value is checked there.
            if (version <= 5) assertEquals(at, 1, c.getInt(2));
            c.close();
            // The query fails unless the history table has both columns; its cursor is closed
            // unread.
            upgraded.rawQuery("select last, translate from history", null).close();
            upgraded.close();
        }
    }

    @Test
    public void withoutNetworkEachListSaysSoAgainOnAPullAndLoadsOnAPullOnline() {
        favourite("Кедровая падь 2 Сезон", PAD2, "");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the original info is kept to
        // bring the network back later.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity classic = start().get();
        TestSite.waitFor("two toasts", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("Подключитесь к сети"));
        // Nothing loads offline: the feed shows no titles.
        assertTrue(texts(tab(classic, 0), R.id.update_list_title).isEmpty());
        pullOfflineThenOnline(classic, cm, network);
        TestSite.waitFor("the feed and the favourites", () -> texts(tab(classic, 0), R.id.update_list_title).size() == 5
                && texts(tab(classic, 1), R.id.update_list_title).equals(asList("Кедровая падь 2 Сезон, 2 серия")));

        ShadowToast.reset();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The second round repeats the offline start with grids.
        prefs().putBoolean("isUniversalMode", false).commit();
        MainActivity exp = start().get();
        TestSite.waitFor("two toasts", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("Подключитесь к сети"));
        pullOfflineThenOnline(exp, cm, network);
        TestSite.waitFor("the grid feed and favourites", () -> texts(tab(exp, 0), R.id.text1).size() == 5
                && texts(tab(exp, 1), R.id.text1).equals(asList("Кедровая падь 2 Сезон, 2 серия")));
    }

    /** Pulls the favourites offline (a third toast), then both tabs online. */
    private static void pullOfflineThenOnline(MainActivity main, ConnectivityManager cm, NetworkInfo network) {
        ((SwipeRefreshLayout.OnRefreshListener) fragment(main, 1)).onRefresh();
        // The third toast comes from pulling favourites offline; only after it is the network
        // restored and both tabs pulled.
        TestSite.waitFor("a third toast", () -> ShadowToast.shownToastCount() == 3);
        shadowOf(cm).setActiveNetworkInfo(network);
        for (int i = 0; i < 2; i++) ((SwipeRefreshLayout.OnRefreshListener) fragment(main, i)).onRefresh();
    }

    // --- rows as the serial screen and the episode list store them, and a few lines to reach the tabs

    private void favourite(String name, String url, String message) {
        // split("-")[1] is the text between the first and second hyphen of the address, for
        // example 4127 for MAYAK1.
        long id = insert("favorite", "name", name, "urlSerial", url, "idSerial", url.split("-")[1], "message", message);
        // number is set to the new row's _id, so it rises in the order the rows were inserted; the
        // favourites' ordering relies on it.
        db.execSQL("update favorite set number = _id where _id = ?", new Object[]{id});
    }

    private void history(String name, String url, String translate, String last) {
        insert("history", "name", name, "urlSerial", url, "idSerial", url.split("-")[1], "translate", translate, "last", last);
    }

    private long insert(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // The arguments alternate column and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last column.
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        // Returns the new row's _id, or -1 if the insert failed.
        return db.insert(table, null, row);
    }

    static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static List<String> tabTitles(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    static Fragment fragment(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // setCurrentItem comes first so that the pager creates that page; the caller reads the
        // returned fragment's view, so it relies on getItem returning the instance the pager
        // shows.
        pager.setCurrentItem(tab);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** The list or grid of a tab. */
    static AbsListView tab(MainActivity activity, int tab) {
        View view = fragment(activity, tab).getView(), list = view.findViewById(R.id.update_info_listView);
        // Classic tabs hold update_info_listView and grid tabs hold gridView.
        return (AbsListView) (list != null ? list : view.findViewById(R.id.gridView));
    }

    /** The texts that the rows of a list or grid show in the given view (headers and footers have none). */
    static List<String> texts(AbsListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, so rows
            // not on screen are read too.
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** All is loaded: the loading row at the end of a classic list has made way for the end spacer. */
    static boolean atEnd(ListView list) {
        // While more items remain, the last position gives the loading row, which is a ViewGroup;
        // once all are loaded it gives the end spacer, which is not.
        return !(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) instanceof ViewGroup);
    }

    /** A short classic list shows its head spacer on top, and at its end a spacer of its own. */
    static void spacersApart(ListView list) {
        // A top of 0 puts the first child, the head spacer, at the list's top; a different last
        // child means the end spacer is on screen too.
        assertEquals(0, list.getChildAt(0).getTop());
        assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1));
    }

    static Intent started(Class<?> activity) {
        // Each call takes the oldest start not yet read, so every check uses up one start; a tap
        // that started nothing fails at assertNotNull.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
