/*
 * Runs the start screen. It first copies the stored preferences into AppSettings, then picks the
 * theme, inflates the layout and builds the tab pager. A toolbar search submit opens one of two
 * search activities, chosen by expMode. The advanced search runs as a fragment in
 * fragment_container and reports its filters back through onResult, which pushes a result fragment
 * in its place. A back stack listener hides the tabs while any fragment is on the stack and shows
 * them again once it is empty.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obvenia.xakerd.seasonhit.exp.FilterListFragment;
import com.obvenia.xakerd.seasonhit.exp.SearchActivityExp;
import com.obvenia.xakerd.seasonhit.utils.FilterListener;

/**
 * The start of the app: the tabs that the settings ask for (feed, favorites, history), the
 * search, the advanced search, whose results are shown over the tabs, and the settings.
 */
public class MainActivity extends AppCompatActivity implements FilterListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because AppSettings holds only defaults until then and the theme choice
        // below reads it.
        loadSettings(getSharedPreferences("MyPreferences", MODE_PRIVATE));
        if (AppSettings.lightTheme)
            setTheme(AppSettings.themeResId);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        // The tabs are set up before the adapter goes to the pager, and the pager to the
        // TabLayout, which takes its tabs from the adapter's pages.
        pagerAdapter.setupTabs();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // The advanced search and its results cover the tabs until Back empties the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Worked case: with the advanced search and one result list pushed, the count is 2
                // and the tabs stay gone. After two Backs it is 0 and they show again.
                int visibility = getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE;
                tabLayout.setVisibility(visibility);
                viewPager.setVisibility(visibility);
            }
        });
    }

    /**
     * Loads the stored settings into AppSettings; the defaults are those of a fresh install, the
     * same that ActivitySetting shows.
     */
    private void loadSettings(SharedPreferences preferences) {
        AppSettings.lightTheme = preferences.getBoolean("isLight", true);
        // colorMode must be 0 to 4, the indices of LIGHT_THEMES; any other stored value throws
        // here.
        AppSettings.themeResId = AppSettings.LIGHT_THEMES[preferences.getInt("colorMode", 0)];
        // Stored as the opposite flag: the default true means classic mode, so expMode starts
        // false.
        AppSettings.expMode = !preferences.getBoolean("isUniversalMode", true);
        // With the defaults 0, 1 and 3, the tabs are update, favorite and an empty third tab.
        AppSettings.tabOrder = new int[]{preferences.getInt("tabOneMode", 0),
                preferences.getInt("tabTwoMode", 1), preferences.getInt("tabThreeMode", 3)};
        AppSettings.subtitlesEnabled = preferences.getBoolean("subtitles", true);
        AppSettings.playerType = preferences.getInt("playerMode", 0);
        AppSettings.resumeMode = preferences.getInt("windowShow", 0);
        AppSettings.scaleMode = preferences.getInt("zoomModeTv", 0);
        AppSettings.horizontalSeasons = preferences.getBoolean("horizontalListSerials", true);
        AppSettings.directPlay = preferences.getBoolean("defaultPlayer", false);
        AppSettings.playAll = preferences.getBoolean("autoNext", true);
        AppSettings.loadAllUpdates = preferences.getBoolean("newUp", false);
        // Also stored inverted: isOldIcon false gives useNewIcons true.
        AppSettings.useNewIcons = !preferences.getBoolean("isOldIcon", false);
        AppSettings.startOnFavorite = preferences.getBoolean("isFastAccess", true);
        AppSettings.showBuffering = preferences.getBoolean("isBuffShow", true);
        AppSettings.isDataPreferences = preferences.getBoolean("isDataPreferences", true);
        AppSettings.isGoogleDrive = preferences.getBoolean("isGoogleDrive", true);
        AppSettings.autoUpdate = preferences.getBoolean("autoUpdate", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startActivity(new Intent(MainActivity.this,
                        AppSettings.expMode ? SearchActivityExp.class : SearchActivity.class).putExtra("find", query));
                // Returning true marks the submit as handled, so the SearchView does not launch
                // its own search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // false leaves typing to the SearchView; no search runs before submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_advanced_search:
                // It goes on the back stack like a result list, so it hides the tabs, and Back
                // brings them back.
                showFragment(new AdvancedSearchFragment());
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, ActivitySetting.class));
                return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The advanced search's filters: names and values, each ";"-joined.
     */
    @Override
    public void onResult(String names, String values) {
        Bundle arguments = new Bundle();
        arguments.putString("FilterName", names);
        arguments.putString("FilterValue", values);
        // The result list matches the mode: the grid fragment in expMode, the classic list
        // otherwise. Both get the same two argument keys.
        Fragment fragment = AppSettings.expMode ? new FilterListFragment() : new UpdateInfoFragment2();
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        // replace swaps whatever is in fragment_container, and addToBackStack makes each swap one
        // entry. Back therefore undoes one step at a time, and the listener in onCreate sees the
        // count change.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
    }
}
