/*
 * Robolectric tests that drive the plain search from the main screen's toolbar search box and the
 * advanced search form from its menu. Each test starts MainActivity through start() from
 * MainScreenTest and reaches a screen through the menu helpers at the bottom of the class. It then
 * polls TestSite.waitFor until rows load, because pages arrive in the background and later pages
 * come only after scrolling. The isUniversalMode preference written before start() decides the
 * screens: when it is left unset, results appear in SearchActivity or UpdateInfoFragment2 lists;
 * when it is false, they appear in SearchActivityExp or FilterListFragment grids. Advanced results
 * replace the form in R.id.fragment_container, so back goes from results to form to tabs.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvenia.xakerd.seasonhit.exp.FilterListFragment;
import com.obvenia.xakerd.seasonhit.exp.SearchActivityExp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.obvenia.xakerd.seasonhit.MainScreenTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search and the advanced search, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The rule's server field is stopped in leftBeforeAFailedAnswer so that the next request
     * fails.
     */
    @Rule
    public TestSite site = new TestSite();

    @Test
    public void aSearchListsTheMatchingSerialsAndATapOpensOne() {
        // search() returns the intent the search box started; its component shows that this mode
        // chose SearchActivity.
        Intent search = search(start().get(), "а");
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Robolectric only records started intents, so the activity is built by hand from the
        // recorded one.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView list = activity.findViewById(R.id.update_info_listView);
        // The first page gives five titles; the sixth exists only after a scroll asks for more.
        TestSite.waitFor("the first five", () -> texts(list, R.id.update_list_title).size() == 5);
        assertEquals(asList("Северный маяк", "Кедровая падь", "Лисья тропа", "Белая гавань", "Ночной патруль"),
                texts(list, R.id.update_list_title));
        assertTrue(texts(list, R.id.update_list_description).get(0).startsWith("Смотритель маяка"));
        assertEquals("Поиск: а", activity.getSupportActionBar().getTitle());
        TestSite.waitFor("the sixth", () -> {
            // A 10000 px scroll jumps past the last row; the loop repeats it until the sixth row
            // shows and the list rests at its end.
            list.scrollListBy(10000);
            return texts(list, R.id.update_list_title).size() == 6 && atEnd(list);
        });
        assertEquals("Старая мельница", texts(list, R.id.update_list_title).get(5));

        // Position 1 yields the first title's address and name, so in this list titles start one
        // position past their index.
        list.performItemClick(null, 1, 0);
        Intent serial = started(TabsInfoActivity.class);
        assertEquals(MAYAK2, serial.getStringExtra("urlSerial"));
        assertEquals("Северный маяк", serial.getStringExtra("originalName"));

        // A copy of the search intent with find replaced by "маяк" gives a single match, whose
        // rows go to spacersApart.
        ListView one = Robolectric.buildActivity(SearchActivity.class, new Intent(search).putExtra("find", "маяк")).setup().get().findViewById(R.id.update_info_listView);
        TestSite.waitFor("one match", () -> atEnd(one) && texts(one, R.id.update_list_title).size() == 1);
        spacersApart(one);
    }

    @Test
    public void theGridSearchShowsCoversAndANoMatchShowsNotFoundInBothModes() {
        // With this false, search() starts SearchActivityExp, the grid screen.
        prefs().putBoolean("isUniversalMode", false).commit();
        MainActivity main = start().get();
        Intent search = search(main, "а");
        assertEquals(SearchActivityExp.class.getName(), search.getComponent().getClassName());
        // The grid is held as an AbsListView so the same texts and scrollListBy calls serve grids
        // and lists.
        AbsListView grid = Robolectric.buildActivity(SearchActivityExp.class, search).setup().get().findViewById(R.id.gridView);
        TestSite.waitFor("the first five", () -> texts(grid, R.id.text1).size() == 5);
        TestSite.waitFor("the sixth", () -> {
            grid.scrollListBy(10000);
            return texts(grid, R.id.text1).size() == 6;
        });
        assertEquals(asList("Северный маяк", "Кедровая падь", "Лисья тропа", "Белая гавань", "Ночной патруль",
                "Старая мельница"), texts(grid, R.id.text1));
        // Covers load after the titles, so the wait needs a third cell whose image already has a
        // drawable.
        TestSite.waitFor("the covers", () -> grid.getChildCount() >= 3
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.image1)).getDrawable() != null);
        // Unlike the list, grid position 1 is the second title, Кедровая падь, so its address is
        // PAD2.
        grid.performItemClick(null, 1, 0);
        assertEquals(PAD2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));

        // A query with no match must show the not-found layout and hide the found one, first in
        // the grid screen, then in the list screen.
        notFound(Robolectric.buildActivity(SearchActivityExp.class, search(main, "нет такого")).setup().get());
        // the classic screen, with the intent the menu gives in the classic mode
        notFound(Robolectric.buildActivity(SearchActivity.class,
                new Intent(main, SearchActivity.class).putExtra("find", "нет такого")).setup().get());
    }

    @Test
    public void anAdvancedSearchListsWhatTheSiteMatchesInItsOrderAndBackReturnsToTheTabs() {
        // No mode is set here, so advanced results come in UpdateInfoFragment2.
        MainActivity main = start().get();
        View finder = advancedSearch(main);
        // The pager stays hidden while the form is shown; the last lines check that back brings it
        // and the tabs again.
        assertEquals(View.GONE, main.findViewById(R.id.viewPager).getVisibility());
        // Sorting by popularity puts Кедровая падь before Северный маяк, unlike the plain search's
        // order.
        choose(finder, R.id.btn_sort, "популярности");
        finder.findViewById(R.id.btn_adv_find).performClick();
        // Pressing find replaces the form with the results fragment in the same container.
        ListView list = shown(main, UpdateInfoFragment2.class).getView().findViewById(R.id.update_info_listView);
        TestSite.waitFor("the first five", () -> texts(list, R.id.update_list_title).size() == 5);
        assertEquals(asList("Кедровая падь", "Северный маяк", "Лисья тропа", "Белая гавань", "Ночной патруль"),
                texts(list, R.id.update_list_title));
        assertTrue(texts(list, R.id.update_list_description).get(2).startsWith("Девочка-лиса"));
        TestSite.waitFor("the sixth", () -> {
            list.scrollListBy(10000);
            return texts(list, R.id.update_list_title).size() == 6 && atEnd(list);
        });
        assertEquals("Старая мельница", texts(list, R.id.update_list_title).get(5));
        // Position 3 is the third title, Лисья тропа, one past its index as in the plain list.
        list.performItemClick(null, 3, 0);
        assertEquals(FOX2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));

        // Back to the form: its buttons show the choices it will post
        main.onBackPressed();
        // The form comes back holding the sort it had, so a second find posts both the old and the
        // new choice.
        finder = shown(main, AdvancedSearchFragment.class).getView();
        assertEquals("популярности", ((Button) finder.findViewById(R.id.btn_sort)).getText().toString());
        choose(finder, R.id.btn_genre, "криминальные");
        finder.findViewById(R.id.btn_adv_find).performClick();
        Fragment results = shown(main, UpdateInfoFragment2.class);
        // Names and values are joined by ";" in the same order, so index 0 pairs the genre with 9
        // and index 1 the sort with view.
        assertEquals("filter[quotG][];filter[sortTo][]", results.getArguments().getString("FilterName"));
        assertEquals("9;view", results.getArguments().getString("FilterValue"));
        ListView matches = results.getView().findViewById(R.id.update_info_listView);
        // Only two serials match; requiring the end too means no further page is still pending.
        TestSite.waitFor("the matches", () -> atEnd(matches) && texts(matches, R.id.update_list_title).equals(
                asList("Кедровая падь", "Ночной патруль")));
        spacersApart(matches);
        // Back to the form, which leftBeforeAFailedAnswer uses and leaves shown again.
        main.onBackPressed();
        leftBeforeAFailedAnswer(main, UpdateInfoFragment2.class);

        // This second back leaves the form itself for the tabs.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabLayout).getVisibility());
    }

    @Test
    public void everyFilterIsPostedAndAllClearsAChoice() {
        // Grid mode, so results come in FilterListFragment.
        prefs().putBoolean("isUniversalMode", false).commit();
        MainActivity main = start().get();
        View finder = advancedSearch(main);
        choose(finder, R.id.btn_genre, "драмы");
        choose(finder, R.id.btn_sort, "году");
        choose(finder, R.id.btn_country, "Япония");
        // "все" clears the country chosen above, so no country pair appears in the posted filters
        // below.
        choose(finder, R.id.btn_country, "все");
        choose(finder, R.id.btn_translate, "LostFilm");
        ((CheckBox) finder.findViewById(R.id.chkHd)).setChecked(true);
        ((CheckBox) finder.findViewById(R.id.chkSub)).setChecked(true);
        // The English radio adds filter[only] with the value eng.
        finder.findViewById(R.id.radioEng).performClick();
        finder.findViewById(R.id.btn_adv_find).performClick();

        Fragment results = shown(main, FilterListFragment.class);
        // Each chosen filter adds one name and one value at the same index: drama 8, year god,
        // LostFilm, hd yes, sub yes, only eng.
        assertEquals("filter[quotG][];filter[sortTo][];filter[quotT][];filter[hd];filter[sub];filter[only]",
                results.getArguments().getString("FilterName"));
        assertEquals("8;god;LostFilm;yes;yes;eng", results.getArguments().getString("FilterValue"));
        AbsListView grid = results.getView().findViewById(R.id.gridView);
        // These filters leave a single match.
        TestSite.waitFor("the results", () -> texts(grid, R.id.text1).equals(asList("Северный маяк")));
        grid.performItemClick(null, 0, 0);
        assertEquals(MAYAK2, started(TabsInfoActivity.class).getStringExtra("urlSerial"));
        main.onBackPressed();
        leftBeforeAFailedAnswer(main, FilterListFragment.class);
    }

    /** Back from the results before the site's answer fails: nothing is said and nothing breaks. */
    private void leftBeforeAFailedAnswer(MainActivity main, Class<? extends Fragment> results) {
        // With the server stopped, this find's request fails; back is pressed before the failure
        // arrives.
        site.server.stop();
        View finder = shown(main, AdvancedSearchFragment.class).getView();
        finder.findViewById(R.id.btn_adv_find).performClick();
        shown(main, results);
        main.onBackPressed();
        shown(main, AdvancedSearchFragment.class);
        // waitFor serves as a one-second sleep so the failure can come back after its fragment is
        // gone; no toast may have been shown in the whole test.
        long end = System.currentTimeMillis() + 1000;
        TestSite.waitFor("the failed answer", () -> System.currentTimeMillis() > end);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // --- a few lines to reach the menu's screens

    private static Menu menu(MainActivity main) {
        // The toolbar's menu fills after setup, so the helper waits for the search item before
        // handing it out.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        TestSite.waitFor("the menu", () -> menu.findItem(R.id.action_search) != null);
        return menu;
    }

    /** Submits a query in the main screen's search box and gives the activity it starts. */
    private static Intent search(MainActivity main, String query) {
        MenuItem item = menu(main).findItem(R.id.action_search);
        // Expanding the item creates its SearchView; setQuery with submit true runs the same path
        // as pressing search.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // only newer starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(query, intent.getStringExtra("find"));
        return intent;
    }

    private static void notFound(Activity activity) {
        // Polled because the empty answer arrives in the background; the found layout must be
        // hidden as well.
        TestSite.waitFor("not found", () -> activity.findViewById(R.id.not_found_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.found_layout).getVisibility());
    }

    private static View advancedSearch(MainActivity main) {
        // performIdentifierAction runs the item as a tap would, without opening the menu.
        menu(main).performIdentifierAction(R.id.action_advanced_search, 0);
        return shown(main, AdvancedSearchFragment.class).getView();
    }

    private static Fragment shown(MainActivity main, Class<? extends Fragment> type) {
        // Fragment transactions are committed later, so pending ones run first and
        // findFragmentById sees the newest; the class must match exactly.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(type, fragment.getClass());
        return fragment;
    }

    /** Picks an entry in a filter button's dialog; "все" is the dialog's button. */
    private static void choose(View finder, int button, String entry) {
        finder.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        // For "все" the positive button is pressed, and the loop below then clicks only an entry
        // whose text is exactly the same.
        if (entry.equals("все")) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entry.equals(entries.getAdapter().getItem(i).toString())) entries.performItemClick(null, i, i);
        // Idling the main looper runs what the dialog posted, so the button label is updated
        // before the check.
        shadowOf(getMainLooper()).idle();
        assertEquals(entry, ((Button) finder.findViewById(button)).getText().toString());
    }
}
