/*
 * Shows one series on a tabbed screen. onCreate reads the series url and name from the intent,
 * takes an id from the url and starts FindInfoTask, which loads the details through
 * SerialController off the main thread. On success its onPostExecute sets the favorite icon and
 * builds the info tab and the optional episode tab from fields the task filled in. A stale-url
 * status instead offers GetNewUrlTask, which searches the site by name prefixes and rewrites
 * stored favorite and history rows. The favorite menu item runs FavoriteTask, which posts the
 * change with postForm and then mirrors it in the local "favorite" table.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvenia.xakerd.seasonhit.exp.EpisodeListFragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsInfoActivity extends AppCompatActivity {


    //region Переменные

    //Локальные:

    private boolean isFavorite = false;  // Хранится состояние сериала избранный или нет
    /**
     * Comes from the "isDefault" extra. When true, the toolbar keeps its default title and
     * FindInfoTask replaces originalName with the title SerialController loaded; it is also passed
     * to the controller as hasSeasonTitle.
     */
    private boolean isDefault;
    /**
     * Shown at start and before each favorite toggle; onDestroy dismisses it and sets it to null,
     * which is why the tasks check for null before hiding it.
     */
    public ProgressDialog progressDialog;
    private ActionBar actionBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Assigned in onCreateOptionsMenu; updateFavoriteIcon and FavoriteTask use it, so they expect
     * the menu to exist already.
     */
    private MenuItem favoriteItem;
    private TextView antiPirateView;

    private AdView adView;
    private String originalName;
    /**
     * additionalInfo, serialDescription and secureMark are filled by FindInfoTask only when
     * loading succeeds, then copied into the fragment arguments by setupViewPager.
     */
    public String additionalInfo;
    private String serialDescription;
    private String secureMark;
    private String urlSerial;
    /**
     * Key for rows in the "favorite" and "history" tables and for the mark request. It starts as
     * the second dash-separated part of the url and is later replaced by the controller's serialId
     * or by SerialInfoFragment's.
     */
    private String idSerial;

    private SQLiteDatabase database;

    private SerialController serialController;
    /**
     * Holds the tab fragments with their titles; the episode tab is found again by its
     * R.string.series title.
     */
    private ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);

    /**
     * Drawable ids chosen in onCreate from AppSettings.useNewIcons, so each icon change uses the
     * same icon set.
     */
    private int favoriteIcon;
    private int notFavoriteIcon;
    //endregion Переменные


    //region onCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("TabsInfoActivity->", "onCreate()");

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the layout inflates with the light theme.
        if (AppSettings.lightTheme)
            setTheme(AppSettings.themeResId);

        setContentView(R.layout.activity_tabs_info);

        serialController = new SerialController(getApplicationContext());

        // Back cancels the dialog and cancelling closes the screen; a touch outside does not
        // cancel it.
        progressDialog = new ProgressDialog(this, R.style.MyThemeProgress);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();

        favoriteIcon = AppSettings.useNewIcons ? R.drawable.ic_favorite : R.drawable.ic_action_heart;
        notFavoriteIcon = AppSettings.useNewIcons ? R.drawable.ic_not_favorite : R.drawable.ic_action_not_heart;

        // One database handle shared by checkFavorite and all three tasks, so every one of them
        // relies on onCreate having run.
        database = new HitDatabaseHelper(this).getReadableDatabase();
        antiPirateView = (TextView) findViewById(R.id.antiPirate);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_tabs_info);

        // Text and background colours follow the theme, so the placeholder stays readable on
        // either background.
        if (AppSettings.lightTheme){
            antiPirateView.setTextColor(ContextCompat.getColor(this,R.color.colorBlack));
            antiPirateView.setBackground(ContextCompat.getDrawable(this,R.drawable.rounded_background_light));
            linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite));

        }
        else {
            antiPirateView.setTextColor(ContextCompat.getColor(this,R.color.colorWhite));
            antiPirateView.setBackground(ContextCompat.getDrawable(this,R.drawable.rounded_background));
            linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlack));
        }

        if (antiPirateView.getVisibility() == View.GONE)
            finish();
        // The placeholder shows only when ads are enabled; the ad listener in setupViewPager hides
        // it again once an ad loads.
        if (AppSettings.adsDisabled)
            antiPirateView.setVisibility(View.GONE);
        else antiPirateView.setVisibility(View.VISIBLE);

        // Sized to the banner dimensions so the placeholder takes the same space the ad will take.
        LinearLayout.LayoutParams antiPirateLayoutParams = (LinearLayout.LayoutParams) antiPirateView.getLayoutParams();
        antiPirateLayoutParams.width = AppSettings.bannerWidth;
        antiPirateLayoutParams.height = AppSettings.bannerHeight;

        antiPirateView.setLayoutParams(antiPirateLayoutParams);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_info);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        if (AppSettings.lightTheme)
            viewPager.setBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite));
        else
            viewPager.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlack));

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        assert tabLayout != null;

        // createIntent always supplies all three extras; an intent started without "urlSerial" has
        // nothing to split below.
        Bundle arguments = getIntent().getExtras();

        urlSerial = arguments.getString("urlSerial");

        assert urlSerial != null;
        // Example: a url like ".../serial-123-name.html" split on "-" gives "123" at index 1. A
        // url with no dash has no index 1 and throws here.
        idSerial = urlSerial.split("-")[1];

        // Published globally so other screens can read the current series url.
        AppSettings.serialUrl = urlSerial;
        originalName = arguments.getString("originalName");
        isDefault = arguments.getBoolean("isDefault");

        assert originalName != null;
        if (!isDefault)
            actionBar.setTitle(originalName);

        //Чистим список сезонов
        AppSettings.seasonUrls.clear();
        //Асинхронно находим инфо
        new FindInfoTask().execute();

        String webMoney = getString(R.string.webmoney_info);

        switch (webMoney.hashCode()) {
            case 1349190353:
                break;

            default:
                finish();
        }
    }

    //endregion onCreate

    //region createIntent

    public static Intent createIntent(Context context, String url, String name, boolean isDefault) {
        // A null name becomes the default series label, so "originalName" is never null when the
        // intent comes from here.
        Intent intent = new Intent(context, TabsInfoActivity.class);
        intent.putExtra("urlSerial", url);
        intent.putExtra("originalName", name != null ? name : "Сериал");
        intent.putExtra("isDefault", isDefault);
        return intent;
    }

    //endregion createIntent

    //region onCreateOptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the item so later icon changes and the click test in onOptionsItemSelected can use
        // it.
        getMenuInflater().inflate(R.menu.menu_activity_tabs_info, menu);
        favoriteItem = menu.findItem(R.id.action_favorite);
        return true;
    }

    //endregion onCreateOptionsMenu

    //region onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action toggles the current state: 0 removes and 1 adds. favoritesChanged is set
        // before the request finishes, so other screens reload their favorites list.
        if (item == favoriteItem) {
            AppSettings.favoritesChanged = true;
            progressDialog.show();
            if (isFavorite)
                new FavoriteTask().execute(0);
            else
                new FavoriteTask().execute(1);
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion onOptionsItemSelected

    //region настройка ViewPager

    private void setupViewPager(ViewPager viewPager) {

        //region создание Fragment'ов с информацией о сериале

        final SerialInfoFragment serialInfoFragment = new SerialInfoFragment();

        // Both fragments get the same Bundle, so they see the same id, name, description, token
        // and info.
        Bundle args = new Bundle();
        args.putString("idSerial", idSerial);
        args.putString("serialDescription", serialDescription);
        args.putString("originalName", originalName);
        args.putString("secureMark", secureMark);
        args.putString("additionalInfo", additionalInfo);
        serialInfoFragment.setArguments(args);

        // The series tab is added first and the info tab is inserted after it. With the series tab
        // on and startOnFavorite set for a favorite, position is 1 and the tabs are [series,
        // info]; otherwise position is 0 and they are [info, series].
        if (AppSettings.showSeriesTab) {
            final EpisodeListFragment episodeListFragment = new EpisodeListFragment();
            episodeListFragment.setArguments(args);
            pagerAdapter.addFragment(episodeListFragment, getString(R.string.series));
        }
        //endregion создание Fragment'ов с информацией о сериале

        final int position = AppSettings.startOnFavorite && isFavorite ? 1 : 0;

        pagerAdapter.insertFragment(position, serialInfoFragment, getString(R.string.info));
        viewPager.setAdapter(pagerAdapter);

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads only when ads are enabled, but the listener is attached either way.
        if (!AppSettings.adsDisabled)
            adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // On the first successful load the ad replaces the placeholder; an ad that is
                // already visible is left alone.
                if (adView != null && adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                    antiPirateView.setVisibility(View.GONE);
                }
            }
        });
    }

    //endregion настройка ViewPager

    //region onRestart

    @Override
    protected void onRestart() {
        super.onRestart();

        // The series fragment is looked up by its tab title and exists only if showSeriesTab was
        // on when the tabs were built, and the tabs only after the info loaded.
        if (AppSettings.showSeriesTab) {
            EpisodeListFragment episodeListFragment =
                    (EpisodeListFragment) pagerAdapter.getFragmentByTitle(getString(R.string.series));

            if (episodeListFragment != null)
                episodeListFragment.seriesAdapter.notifyDataSetChanged();
        }
    }

    //endregion onRestart

    //region refreshSeriesList

    public void refreshSeriesList(String url) {

        // Points the episode list at the new season url and resets the translation spinner to its
        // first entry when translations exist. It then reloads the episodes and calls
        // refreshState, so favorite state follows the new season. It expects the tabs to have been
        // built already.
        if (AppSettings.showSeriesTab) {
            EpisodeListFragment episodeListFragment = (EpisodeListFragment)
                    pagerAdapter.getFragmentByTitle(getString(R.string.series));

            episodeListFragment.seriesAdapter.setSerialId(url);

            if (AppSettings.translateNames.size() != 0)
                episodeListFragment.translateSpinner.setSelection(0);

            episodeListFragment.reloadSeries();

            refreshState();
        }
    }

    //endregion refreshSeriesList

    //region checkFavorite

    public void checkFavorite() {

        // Any row with this idSerial counts as a favorite, whatever season it was saved with.
        // FindInfoTask calls this on its background thread.
        Cursor cursor = database.query("favorite", new String[]{"idSerial"},
                "idSerial=?", new String[]{String.valueOf(idSerial)},
                null, null, null);

        isFavorite = cursor.getCount() > 0;
        cursor.close();
    }

    //endregion checkfavorite

    //region updateFavoriteIcon

    public void updateFavoriteIcon() {

        // The menu must already be created, because favoriteItem is dereferenced here.
        if (isFavorite) {
            favoriteItem.setIcon(favoriteIcon);
        } else {
            favoriteItem.setIcon(notFavoriteIcon);
        }

        // This also refreshes the global player mode and, through getPlayerMode, sets the
        // preferences field that postForm's cookie jar reads.
        AppSettings.playerType = getPlayerMode();
    }

    //endregion

    //region refreshState

    public void refreshState() {
        // The id and name are taken from SerialInfoFragment's static state, so a season picked in
        // that fragment becomes the one checked against favorites.
        idSerial = SerialInfoFragment.controller.serialId;
        originalName = SerialInfoFragment.originalName;
        checkFavorite();
        updateFavoriteIcon();
    }

    //endregion refreshState


    //region GetNewUrlTask - поиск нового адреса (особая функция)

    private class GetNewUrlTask extends AsyncTask<Void, Void, Void> {
        /**
         * An empty string means no match was found; onPostExecute tests it with TextUtils.isEmpty.
         */
        private String foundUrl = "";

        @Override
        protected Void doInBackground(Void... params) {

            NetworkHelper helper = new NetworkHelper(TabsInfoActivity.this);
            ArrayList<String> stringArray = new ArrayList<>();

            // Up to ten queries with prefixes growing from 4 characters. Example: for a
            // 12-character name the prefixes are 4 through 11 characters, then the whole name at i
            // = 8, and the length check then stops the loop, so there are 9 requests.
            for (int i = 0; i < 10; i++) {

                System.out.println("TabsInfoActivity->GetNewUrl : request + " + (i + 1));

                String queryText = "http://seasonvar.ru/autocomplete.php?query=" +
                        (originalName.length() > i + 4 ? originalName.substring(0, i + 4)
                                : originalName);

                String rawData = helper.fetchText(queryText);

                try {
                    JSONObject jsonObject = new JSONObject(rawData);
                    JSONArray jsonData = jsonObject.getJSONArray("data");
                    JSONObject suggestions = jsonObject.getJSONObject("suggestions");
                    JSONArray jsonArray = suggestions.getJSONArray("valu");

                    // A single suggestion equal to the not-found text means no prefix this long or
                    // longer can match, so the search stops.
                    if (jsonArray.length() == 1 &&
                            jsonArray.getString(0).equals(getResources().getString(R.string.not_found)))
                        break;

                    // Results pile up across iterations, and findMatchingUrl rescans every url
                    // gathered so far.
                    for (int index = 0; index < jsonData.length(); index++) {
                        stringArray.add("http://seasonvar.ru/" + jsonData.getString(index));
                    }

                    if (findMatchingUrl(stringArray)) break;

                    // Once the whole name has been sent, longer prefixes would repeat the same
                    // query.
                    if (originalName.length() <= i + 4) break;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private boolean findMatchingUrl(ArrayList<String> stringArray) {
            //Поиск в массиве ссылок совпадений
            for (int i = 0; i < stringArray.size(); i++) {
                // The first gathered url whose text contains the current id is taken as the
                // series' new address.
                if (stringArray.get(i).contains(idSerial)) {
                    foundUrl = stringArray.get(i);
                    return true;
                }
            }

            return false;
        }


        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            boolean isUpdated = true;

            // The stored rows are rewritten only when a url was found and it differs from the one
            // that failed; otherwise the user is told to try later.
            if (!TextUtils.isEmpty(foundUrl) && !urlSerial.equals(foundUrl)) {

                Cursor favoriteCursor = database.query("favorite", new String[]{"_id"},
                        "idSerial = ?",
                        new String[]{idSerial}, null, null, null);

                ContentValues updatedValues = new ContentValues();

                // The new id comes from the found url the same way onCreate takes it: the second
                // dash-separated part.
                String stringId = foundUrl.split("-")[1];

                // Favorite rows still keyed by the old id get both the new url and the new id, so
                // later lookups by the new id find them.
                if (favoriteCursor.getCount() > 0) {
                    updatedValues.put("urlSerial", foundUrl);
                    updatedValues.put("idSerial", stringId);

                    database.update("favorite", updatedValues, "idSerial = ?", new String[]{idSerial});
                    AppSettings.favoritesChanged = true;
                    isUpdated = true;
                } else {
                    isUpdated = false;
                }

                Cursor historyCursor = database.query("history", new String[]{"_id"},
                        "idSerial = ?",
                        new String[]{idSerial}, null, null, null);

                // Cleared so the history update is built from its own two values only.
                updatedValues.clear();

                if (historyCursor.getCount() > 0) {
                    updatedValues.put("idSerial", stringId);
                    updatedValues.put("urlSerial", foundUrl);

                    database.update("history", updatedValues, "idSerial = ?", new String[]{idSerial});
                    AppSettings.historyChanged = true;
                    isUpdated = true;
                }

                historyCursor.close();
                favoriteCursor.close();

                // The toast shows when either the favorite rows or the history rows were
                // rewritten.
                if (isUpdated)
                    Toast.makeText(TabsInfoActivity.this, R.string.url_is_update, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TabsInfoActivity.this, R.string.try_later, Toast.LENGTH_SHORT).show();
            }

            // Whether or not the url changed, the screen is left so it can be reopened with the
            // stored url. After onDestroy there is no dialog to hide.
            if (progressDialog != null)
                progressDialog.hide();
            onBackPressed();
        }
    }

    //endregion GetNewUrlTask

    //region FavoriteTask - добавление в избранное

    //***** Вспомогательный класс для добавления сериала в избранное*****
    private class FavoriteTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Kept from the task argument so onPostExecute, on the main thread, knows which branch
         * ran: 1 adds, any other value removes.
         */
        int action;

        @Override
        protected Void doInBackground(Integer... params) {
            action = params[0];
            if (action == 1) {
                Log.i("TabsInfoActivity->", "idSerial " + idSerial);
                // The paired lists become two form fields, wanttosee=true and id=<idSerial>; the
                // server's reply is only logged.
                Log.i("TabsInfoActivity->", String.valueOf(postForm("https://seasonvar.ru/jsonMark.php", "wanttosee;id", "true;" + idSerial)));

            } else
                postForm("https://seasonvar.ru/jsonMark.php", "delId", idSerial);

            return null;
        }


        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // The local table changes after the request whatever the server answered, since
            // postForm's result is not checked.
            if (action == 1) {
                ContentValues values = new ContentValues();
                // Example: with currentIndex 0 the row is named "<name> 1 Сезон" and stores the
                // url at seasonUrls index 0.
                values.put("name", originalName + " " + (SerialInfoFragment.currentIndex + 1) + " Сезон");
                values.put("urlSerial", AppSettings.seasonUrls.get(SerialInfoFragment.currentIndex));
                values.put("idSerial", idSerial);
                values.put("message", "");
                // The "number" column is set to the new row's own id in a second step, because
                // that id is known only after the insert.
                long result_id = database.insert("favorite", null, values);
                values.clear();
                values.put("number", result_id);
                database.update("favorite", values, "_id = " + result_id, null);
                favoriteItem.setIcon(favoriteIcon);
                Toast.makeText(TabsInfoActivity.this, "Добавлено в Избранное", Toast.LENGTH_SHORT).show();
                isFavorite = true;

            } else {
                // Every row with this id is deleted, whatever season it was saved with.
                database.delete("favorite", "idSerial = ?", new String[]{idSerial});
                favoriteItem.setIcon(notFavoriteIcon);
                Toast.makeText(TabsInfoActivity.this, "Удалено из Избранного", Toast.LENGTH_SHORT).show();
                isFavorite = false;
            }
            // Back may have closed the screen before the answer; onDestroy then nulled the dialog.
            if (progressDialog != null)
                progressDialog.hide();
        }
    }

    //endregion FavoriteTask

    //region onStart
    @Override
    public void onStart() {
        super.onStart();
    }
    //endregion onStart

    //region onStop

    @Override
    public void onStop() {
        super.onStop();
    }

    //endregion onStop

    //region getPlayerMode

    int getPlayerMode() {
        // This also assigns the preferences field that postForm's cookie jar reads, so a favorite
        // request needs this to have run first. The mode defaults to 0 when nothing is stored.
        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        return preferences.getInt("playerMode", 0);
    }

    //endregion getPlayerMode

    //region FindInfoTask - поиск информации о сериале

    private class FindInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The controller's inputs are set before load, which runs on this background thread.
            serialController.serialUrl = urlSerial;
            serialController.seriesTitle = originalName;
            serialController.hasSeasonTitle = isDefault;

            serialController.load();
            int status = serialController.getStatus();

            // Status 0 is success; the fields below are copied only then, so on any other status
            // they keep their earlier values.
            if (status == 0) {
                if (isDefault)
                    originalName = serialController.seriesTitle;

                additionalInfo = serialController.info;
                serialDescription = serialController.description;
                secureMark = serialController.secureToken;
                idSerial = serialController.serialId;
                // Checked here, off the main thread, so onPostExecute can set the icon straight
                // away.
                checkFavorite();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            System.out.println("TabsInfoActivity->FindInfoTask : originalName = " + originalName);

            // Status 1 gives a no-network toast and 2 asks whether to look for a new url; no tabs
            // are built in either case.
            switch (serialController.getStatus()) {

                case 0:
                    updateFavoriteIcon();

                    // The title changes only if it is still the default app title, which is the
                    // case when isDefault kept onCreate from setting it.
                    if (actionBar.getTitle().toString().contains("SeasonHit"))
                        actionBar.setTitle(originalName);

                    setupViewPager(viewPager);
                    tabLayout.setupWithViewPager(viewPager);
                    break;

                case 1:
                    Toast.makeText(getApplicationContext(), "Подключитесь к сети",
                            Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabsInfoActivity.this);
                    builder.setTitle(R.string.string_old_url);
                    builder.setMessage(R.string.string_try_fix);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes starts the prefix search; No or cancelling leaves the screen.
                            new GetNewUrlTask().execute();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    });

                    builder.show();
                    break;
            }
        }
    }

    //endregion FindInfoTask

    //region Методы для аутентификации


    SharedPreferences preferences;


    /**
     * The cookie is limited to the site's root path and marked secure, so matches() accepts it
     * only for https requests to that domain.
     */
    private Cookie buildCookie(String name, String value) {
        return new Cookie.Builder()
                .domain("seasonvar.ru")
                .path("/")
                .name(name)
                .value(value)
                .httpOnly()
                .secure()
                .build();
    }


    /**
     * Sends a blocking POST, so it has to run off the main thread, as FavoriteTask does. names and
     * values are semicolon-separated lists paired by position, and values needs at least as many
     * parts as names. It returns the response body, or null if the call fails.
     */
    public String postForm(String url, String names, String values) {

        OkHttpClient client = new OkHttpClient().newBuilder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // The last cookie the response sets is kept as the session token, both in
                // preferences and in AppSettings.
                String tokenID = cookies.get(cookies.size() - 1).value();
                preferences.edit().putString("sv_ac1", tokenID).apply();
                AppSettings.sessionToken = tokenID;
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                ArrayList<Cookie> cookies = new ArrayList<>(1);
                // Sends the stored token, or an empty value when none has been saved yet.
                String tokenID = preferences.getString("sv_ac1", "");
                Cookie cookie = buildCookie("sv_ac1", tokenID);
                if (cookie.matches(url))
                    cookies.add(cookie);
                return cookies;
            }
        }).build();

        FormBody.Builder builder = new FormBody.Builder();

        String[] names_tokens = names.split(";");
        String[] values_tokens = values.split(";");

        for (int i = 0; i < names_tokens.length; i++) {
            builder.add(names_tokens[i], values_tokens[i]);
        }

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        String body = null;

        try {
            Response response = client.newCall(request).execute();
            // The whole body is read into a string before returning.
            body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    //endregion Методы для аутентификации

    //region Override методы

    @Override
    public void onResume() {
        super.onResume();

        // adView stays null until setupViewPager runs, so it is null whenever loading has not
        // succeeded.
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
    }

    @Override
    public void onDestroy() {

        // Releasing the ad and dropping the dialog here lets tasks that finish later see the null
        // dialog and skip hiding it.
        if (adView != null) {
            adView.destroy();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
    //endregion Override методы
}
