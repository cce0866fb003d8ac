/*
 * Shows the user's favorite series together with any new message the site reports for them,
 * loading row details in pages as the list scrolls. FavoritesLoadTask opens the database and calls
 * syncFavorites, which downloads the site's mark list, stores each favorite's newMessage, and
 * refills four parallel lists (urls, titles, savedMessages, newMessages) from the favorite table
 * in number order. If the site and table disagree, the task posts every local favorite back to the
 * site and syncs once more. SeasonsLoadTask then walks those lists from the end, fetches a
 * description page for each entry and publishes rows into items for the adapter. The loading flag
 * keeps refresh and scroll from starting overlapping loads.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.obvenia.xakerd.seasonhit.utils.HttpClient;
import com.obvenia.xakerd.seasonhit.utils.RefreshCallback;

/**
 * Опрашивает все сериалы, находящиеся в избранном, на наличие
 * новых фраз в столбце рядом с серией.
 * Позволяет сразу перейти к сериалу.
 * <p/>
 * Несколько одинаковых сериалов в обновлении (например, 2 сезона), но разной серией
 * не объединяются в один блок, выводчится все =(
 */

@SuppressWarnings({"EmptyMethod", "unchecked"})
public class UpdateInfoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshCallback {
    // True while a FavoritesLoadTask/SeasonsLoadTask chain is running. onRefresh and the scroll
    // listener both check it before starting a new load.
    private boolean loading;
    // Number of list entries SeasonsLoadTask has handled so far, counted from the end of the
    // lists. When it equals titles.size(), hasMorePages returns false.
    private int loadedCount;
    private NetworkHelper serialFetcher;
    private SQLiteDatabase database;
    private ContentValues contentValues;
    private String highlightTagOpen;
    private HttpClient fetcher;
    // Set once applyFavoriteMessages has run. It gates the write-back on click and the move of
    // changed rows to the top of the list.
    private boolean hasFavoriteMessages;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private LinearLayout loaderView;

    private View headerView;

    // urls, titles, savedMessages and newMessages are parallel: index i in each refers to the same
    // favorite row, in number order.
    private ArrayList<String> urls;
    private ArrayList<String> titles;
    private ArrayList<String> savedMessages;
    private ArrayList<String> newMessages;

    private UpdateListAdapter adapter;

    // Rows in display order, each a map filled under the key constants below. The adapter binds
    // the title, description and image entries.
    private ArrayList<HashMap<String, Object>> items;
    private HashMap<String, Object> currentItem;

    private final String keyUrl = "url";
    private final String keyTitle = "title";
    private final String keyMessage = "message";
    private final String keyIdSerial = "idSerial";
    private final String keyMessageDb = "messageDb";
    private final String keyDescription = "description";
    private final String keyImage = "image";

    @Override
    public void onResume() {
        super.onResume();
        updateFavorites();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SharedPreferences mySettings = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.update_info, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorOrangePrimary);
        listView = (ListView) rootView.findViewById(R.id.update_info_listView);
        // Starts true so the scroll listener cannot start a page before FavoritesLoadTask has
        // filled the lists.
        loading = true;

        urls = new ArrayList<>();
        titles = new ArrayList<>();
        savedMessages = new ArrayList<>();
        newMessages = new ArrayList<>();

        loadedCount = 0;
        // По умолчанию считаем, флаг ничего не менял и не вызывает лишние
        // onRefresh() при переходе между фрагментами.
        hasFavoriteMessages = false;
        // Cleared so that onResume's updateFavorites does not immediately trigger a second refresh
        // on top of the first load.
        AppSettings.favoritesChanged = false;

        items = new ArrayList<>();
        currentItem = new HashMap<>();
        adapter = new UpdateListAdapter(getContext(), items, R.layout.update_list_item,
                new String[]{keyTitle, keyDescription, keyImage},
                new int[]{R.id.update_list_title, R.id.update_list_description, R.id.update_list_image});

        headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.item_listview_footer, null);
        loaderView = (LinearLayout) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.update_loader, null);

        listView.addFooterView(loaderView, null, false);
        // The header occupies adapter position 0, which is why the click listener reads items at
        // position - 1.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // totalItemCount includes the header and loader footer, so this fires once the
                // last row is visible. hasMorePages and !loading stop duplicate or needless page
                // loads.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && hasMorePages() && !loading) {
                    loading = true;
                    new SeasonsLoadTask().execute();
                }
            }
        });

        contentValues = new ContentValues();
        // Opening color tag that applyFavoriteMessages wraps around new messages in titles; it is
        // closed there with </font>.
        highlightTagOpen = "<font color=\"#FF9800\">";

        fetcher = new HttpClient(mySettings);
        if (isNetworkAvailable()) {
            new FavoritesLoadTask().execute();
        } else {
            loading = false;
            showNoNetworkToast();
        }

        // Заускаем Activity с сериалами, которые обновились
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Runs only after a full load with synced messages, and only when the site message
                // differs from the stored one. It stores the message as seen, updates the
                // in-memory copy so the row no longer counts as changed, and sets favoritesChanged
                // so the next onResume refreshes the list.
                if (AppSettings.loadAllUpdates && hasFavoriteMessages && !items.get(position - 1).get(keyMessage).toString().equals(items.get(position - 1).get(keyMessageDb).toString())) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("message", items.get(position - 1).get(keyMessage).toString());
                    database.update("favorite", contentValues, "idSerial = ?", new String[]{items.get(position - 1).get(keyIdSerial).toString()});
                    items.get(position - 1).put(keyMessageDb, items.get(position - 1).get(keyMessage).toString());
                    AppSettings.favoritesChanged = true;
                }
                getActivity().startActivity(
                        TabsInfoActivity.createIntent(getContext(), items.get(position - 1).get(keyUrl).toString(), items.get(position - 1).get(keyTitle).toString(), true)
                );
            }
        });

        return rootView;
    }

    /**
     * Обновляет список и вызывает {@link android.os.AsyncTask}
     */
    @Override
    public void onRefresh() {
        // While a load is running, the swipe spinner is simply dismissed. Otherwise every list and
        // the items are cleared before the load restarts, so stale rows never mix with new ones.
        if (!loading) {
            hasFavoriteMessages = false;
            loading = true;
            newMessages.clear();
            loadedCount = 0;
            items.clear();
            titles.clear();
            savedMessages.clear();
            urls.clear();
            adapter.notifyDataSetChanged();
            if (isNetworkAvailable()) {
                new FavoritesLoadTask().execute();
            } else {
                loading = false;
                refreshLayout.setRefreshing(false);
                showNoNetworkToast();
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Задача, которая загружает информацию об избранных сериалах
     */
    private class FavoritesLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            serialFetcher = new NetworkHelper(getContext());
            HitDatabaseHelper databaseHelper = new HitDatabaseHelper(getContext());
            // The database field is assigned here and later used both by syncFavorites and by the
            // click listener.
            database = databaseHelper.getReadableDatabase();
            // A true result means the site's list and the table matched row for row, so the
            // messages can be applied right away.
            if (syncFavorites()) {
                applyFavoriteMessages();
            } else {
                // Otherwise each local favorite is marked on the site: names and values are paired
                // by ";" position, giving wanttosee=true and id=the second dash part of urlSerial.
                // Each request is repeated while the response is null.
                Cursor cursor = database.query("favorite", null, null, null, null, null, null);
                int urlColumn = cursor.getColumnIndex("urlSerial");

                fetcher.configureClient(true);
                if (cursor.moveToFirst()) {
                    String names;
                    do {
                        try {
                            names = "wanttosee;id";
                            String webData = fetcher.postForm("http://seasonvar.ru/jsonMark.php", names, "true;" +
                                    cursor.getString(urlColumn).split("-")[1]);
                            while (webData == null) {
                                Log.i("FavoriteFragment->", "FilterData Null");
                                webData = fetcher.postForm("http://seasonvar.ru/jsonMark.php", names, "true;" +
                                        cursor.getString(urlColumn).split("-")[1]);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The first sync may have left site messages appended in newMessages if it stopped
                // early. Clearing keeps the second call from adding them a second time.
                newMessages.clear();
                syncFavorites();
                // a failed second sync leaves the first one's titles: they show with no new message
                while (newMessages.size() < titles.size()) newMessages.add("");
                applyFavoriteMessages();
            }
            return null;
        }

        /**
         * Appends ", " plus the colored new message to every title whose new message is non-empty;
         * a title "A" with message "new" becomes "A, " followed by the tagged "new". It requires
         * newMessages to be at least as long as titles.
         */
        private void applyFavoriteMessages() {
            hasFavoriteMessages = true;
            for (int i = 0; i < titles.size(); i++) {
                if (!TextUtils.isEmpty(newMessages.get(i))) {
                    titles.set(i, titles.get(i) + ", " + highlightTagOpen + newMessages.get(i) + "</font>");
                }
            }
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // The first page starts only after the favorites lists are ready, which is why
            // SeasonsLoadTask is chained here.
            refreshLayout.setRefreshing(false);
            new SeasonsLoadTask().execute();
        }
    }

    /**
     * Загружает информацию об избранных сериалах.
     */
    private class SeasonsLoadTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            // count is the lowest index this page loads, at most five below the last unloaded
            // index. With 12 titles: the first page loads 11 down to 7, the second 6 down to 2,
            // and the third 1 down to 0.
            int count = titles.size() - loadedCount - 5 > 0 ? titles.size() - loadedCount - 5 : 0;

            // With loadAllUpdates, every remaining entry loads in one pass.
            if (AppSettings.loadAllUpdates) count = 0;

            String html;
            String url;
            String idSerial;
            String title;
            String description;
            String image;

            for (int i = titles.size() - loadedCount - 1; i >= count; i--) {
                // Counted before the fetch. A null page undoes the count and ends this pass, so
                // the same index is retried on the next scroll. Any other exception leaves the
                // count raised, and that entry is skipped.
                loadedCount++;
                try {
                    url =  urls.get(i);
                    idSerial = url.split("-")[1];
                    title = titles.get(i);
                    // The description page is addressed by the same id that is extracted from the
                    // url.
                    html = serialFetcher.fetchText("http://seasonvar.ru/serialinfo/" + idSerial + "/");

                    if (html == null) {
                        loadedCount--;
                        return null;
                    }

                    Document document = Jsoup.parse(html);
                    try {
                        // The description is the first paragraph's text. A page without one throws
                        // and yields an empty description.
                        description = Html.fromHtml(document.select("p").first().text()).toString();
                    } catch (Exception npe) {
                        description = "";
                    }
                    image = "http://cdn.seasonvar.ru/oblojka/"+ idSerial +".jpg";
                    // Publishes eight strings in the order onProgressUpdate reads them. The index
                    // lets onProgressUpdate compare the saved and new messages for the same
                    // favorite.
                    publishProgress(title, description, image, urls.get(i), newMessages.get(i), idSerial, savedMessages.get(i), String.valueOf(i));
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... params) {
            super.onProgressUpdate(params);
            currentItem = new HashMap<>();
            currentItem.put(keyTitle, params[0]);
            currentItem.put(keyDescription, params[1]);
            currentItem.put(keyImage, params[2]);
            currentItem.put(keyUrl, params[3]);
            currentItem.put(keyMessage, params[4]);
            currentItem.put(keyIdSerial, params[5]);
            currentItem.put(keyMessageDb, params[6]);
            final int position = Integer.parseInt(params[7]);
            // In full-load mode with synced messages, a row whose new message differs from a
            // non-empty stored one goes to the top; other rows are appended. Because the loop runs
            // downward, appended rows appear in reverse number order.
            if (AppSettings.loadAllUpdates && hasFavoriteMessages && !savedMessages.get(position).equals(newMessages.get(position)) && !savedMessages.get(position).equals("")) {
                items.add(0, currentItem);
            } else {
                items.add(currentItem);
            }
            // In full-load mode the adapter is not notified for each row; onPostExecute notifies
            // once at the end.
            if (!AppSettings.loadAllUpdates)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Once every entry is loaded, the loader footer is swapped for a plain footer view.
            // The footer-count checks keep this from happening twice.
            if (!hasMorePages() && listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loaderView);
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(LayoutInflater.from(listView.getContext()).inflate(R.layout.item_listview_footer, null), null, false);
                adapter.notifyDataSetChanged();
            }
            // with loadAllUpdates the rows were added unannounced, and a failed page ends early
            adapter.notifyDataSetChanged();
            // Cleared last, so scrolling or a refresh can start the next load only after the rows
            // are in place.
            loading = false;
        }
    }

    /**
     * Сверяет избранные сериалы в базе со списком на сайте, записывает новые сообщения в базу
     * и заполняет списки из базы.
     *
     * @return совпадают ли списки избранного в базе и на сайте
     */
    private boolean syncFavorites() {
        // Starts false so that any early exit, including an empty table, reports the lists as not
        // in sync.
        boolean inSync = false;
        try {
            String marksJson = null;
            fetcher.configureClient(false);
            // Repeats the download until the fetch returns something other than null.
            while (marksJson == null) {
                marksJson = fetcher.fetch("http://seasonvar.ru/mark.json");
            }
            Log.i("FavoriteFragment->", "findMessage MyData isNull = " + TextUtils.isEmpty(marksJson));
            ArrayList<String> keys = new ArrayList<>();
            JSONObject jsonObj = new JSONObject(marksJson);
            JSONObject data = jsonObj.getJSONObject("data");
            // Each site favorite contributes its message and seasonId at the same index of
            // newMessages and keys.
            if (data.has("wantToSee")) {
                JSONArray favoritesArray = data.getJSONArray("wantToSee");
                for (int i = 0; i < favoritesArray.length(); i++) {
                    JSONObject favorite = favoritesArray.getJSONObject(i);
                    newMessages.add(favorite.getString("message"));
                    keys.add(favorite.getString("seasonId"));
                }
                Log.i("FavoriteFragment->", "seasonIdLength: " + favoritesArray.length());
            }

            Cursor cursor = database.query("favorite", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int idSerialColumn = cursor.getColumnIndex("idSerial");
                String value;
                int messageCount = newMessages.size();
                int i = 0;
                // Matching is by position: a row takes the next site message only if its idSerial
                // equals the next seasonId; otherwise its newMessage becomes "". With site ids
                // [10, 20] and rows 10, 30, 20, rows 10 and 20 match and row 30 gets "".
                do {
                    contentValues.clear();
                    Log.i("FavoriteFragment->", "seasonId: " + (i < messageCount ? keys.get(i) : ""));
                    if (i < messageCount && cursor.getString(idSerialColumn).equals(keys.get(i))) {
                        value = newMessages.get(i);
                        i++;
                    } else {
                        value = "";
                    }
                    Log.i("FavoriteFragment->", "value: " + value);
                    contentValues.put("newMessage", value);
                    database.update("favorite", contentValues, "_id = " + cursor.getInt(idColumn), null);
                } while (cursor.moveToNext());

                // In sync only when every row matched a site entry one to one; in the example
                // above, 2 messages against 3 rows means not in sync.
                if (messageCount == cursor.getCount() && messageCount == i)
                    inSync = true;
                cursor.close();

                // This second pass, ordered by number, rebuilds the parallel lists. newMessages
                // now holds the stored column values instead of the site order, and null columns
                // become "".
                cursor = database.query("favorite", null, null, null, null, null, "number");
                // ставим позицию курсора на первую строку выборки
                // если в выборке нет строк, вернется false
                if (cursor.moveToFirst()) {
                    Log.i("FavoriteFragment->", "dbLength: " + cursor.getCount());
                    int nameColumn = cursor.getColumnIndex("name");
                    int messageColumn = cursor.getColumnIndex("message");
                    int newMessageColumn = cursor.getColumnIndex("newMessage");
                    int urlColumn = cursor.getColumnIndex("urlSerial");

                    newMessages.clear();
                    urls.clear();
                    titles.clear();
                    savedMessages.clear();

                    do {
                        urls.add(cursor.getString(urlColumn));
                        titles.add(cursor.getString(nameColumn));

                        if(cursor.getString(messageColumn) != null){
                            savedMessages.add(cursor.getString(messageColumn));
                        } else savedMessages.add("");

                        if(cursor.getString(newMessageColumn) != null){
                            newMessages.add(cursor.getString(newMessageColumn));
                        } else newMessages.add("");

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Network and JSON failures both report not in sync, which makes FavoritesLoadTask
            // push the favorites to the site and try again.
            inSync = false;
        }
        return inSync;
    }

    @Override
    public void updateFavorites() {
        if (AppSettings.favoritesChanged) {
            AppSettings.favoritesChanged = false;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            onRefresh();
        }
    }

    private boolean hasMorePages() {
        // The lists are fully paged in once every title has been handled.
        return loadedCount != titles.size();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists; it does not test whether the site can be
        // reached.
        return activeNetworkInfo != null;
    }

    private void showNoNetworkToast() {
        Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
    }
}
