/*
 * Lists the user's watch history as a scrolling feed that fills in five entries at a time.
 * LoadHistoryTask reads every row of the local history table into two matching lists of URLs and
 * HTML labels, then starts LoadDetailsTask. That task walks the lists from the last row backwards,
 * fetches each series page, and publishes a title, description, poster URL and link for each entry
 * to the adapter. The loading flag keeps a single task chain running: reaching the end of the list
 * starts the next batch, and pull-to-refresh or a history change seen in onResume clears
 * everything and starts over. Tapping an entry opens its series screen.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UpdateInfoFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Keys of each item map; the adapter reads the same keys as literal strings, so these must
     * stay equal to them.
     */
    private final String titleKey;
    private final String descriptionKey;
    private final String imageKey;
    private final String urlKey;
    SwipeRefreshLayout swipeRefresh;
    private HashMap<String, Object> currentItem;
    private ListView listView;
    private ArrayList<HashMap<String, Object>> items;
    private View headerView;
    private UpdateListAdapter adapter;
    private NetworkHelper pageLoader;
    /**
     * serialUrls and serialLabels are filled together, so index i in one matches index i in the
     * other.
     */
    private ArrayList<String> serialUrls = new ArrayList<>();
    private ArrayList<String> serialLabels = new ArrayList<>();
    /**
     * True while a history or details task is running; it starts true so scrolling cannot start a
     * batch before the history has been read.
     */
    private boolean loading;
    /**
     * Number of history rows already consumed, counted from the end of the lists.
     */
    private int loadedCount;
    private LinearLayout loaderView;

    {
        titleKey = "title";
        descriptionKey = "description";
        imageKey = "image";
        urlKey = "url";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one change causes one refresh.
        if (AppSettings.historyChanged) {
            AppSettings.historyChanged = false;
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSettings.historyChanged = false;
        View layout = inflater.inflate(R.layout.update_info, container, false);
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorOrangePrimary);
        listView = (ListView) layout.findViewById(R.id.update_info_listView);
        loadedCount = 0;
        loading = true;
        serialUrls.clear();
        serialLabels.clear();
        AppSettings.historyChanged = false;
        items = new ArrayList<>();
        currentItem = new HashMap<>();
        // Only title, description and image are bound to the row; the url stays in the map for the
        // click handler.
        adapter = new UpdateListAdapter(getContext(), items, R.layout.update_list_item,
                new String[]{titleKey, descriptionKey, imageKey}, new int[]{R.id.update_list_title, R.id.update_list_description, R.id.update_list_image});
        headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.item_listview_footer, null);
        LayoutInflater loaderInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loaderView = (LinearLayout) loaderInflater.inflate(R.layout.update_loader, null);
        // The loader footer stays until every history row is consumed.
        listView.addFooterView(loaderView, null, false);
        // headerView sits at position 0, so every item position is shifted by one.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The end is reached when the last visible row is the last row, footers included;
                // 3 rows visible from row 7 of 10 gives 7+3 == 10.
                boolean loadMore = visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount;
                if (loadMore && hasMoreItems() && !loading) {
                    loading = true;
                    new LoadDetailsTask().execute();
                }
            }
        });
        new LoadHistoryTask().execute();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title passed on is the HTML label, font tag included.
                getActivity().startActivity(TabsInfoActivity.createIntent(getContext(), items.get(position - 1).get(urlKey).toString(), items.get(position - 1).get(titleKey).toString(), true));
            }
        });
        return layout;
    }

    @Override
    public void onRefresh() {
        // A refresh while a task is running is ignored and only stops the spinner.
        if (!loading) {
            loading = true;
            loadedCount = 0;
            items.clear();
            serialLabels.clear();
            serialUrls.clear();
            adapter.notifyDataSetChanged();
            new LoadHistoryTask().execute();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    private boolean hasMoreItems() {
        // More rows remain while fewer have been consumed than read; a failed fetch takes back its
        // count, so that row is tried again in the next batch.
        return loadedCount != serialLabels.size();
    }

    class LoadHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Each history load creates the NetworkHelper that the details tasks then use.
            pageLoader = new NetworkHelper(getContext());
            SQLiteDatabase database = new HitDatabaseHelper(getContext()).getReadableDatabase();
            // Reads all rows and columns in the table's default order; the details task shows them
            // last row first.
            Cursor cursor = database.query("history", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int titleColumn = cursor.getColumnIndex("name");
                int urlColumn = cursor.getColumnIndex("urlSerial");
                int voiceColumn = cursor.getColumnIndex("translate");
                int lastColumn = cursor.getColumnIndex("last");
                do {
                    serialUrls.add(cursor.getString(urlColumn));
                    String voice = cursor.getString(voiceColumn);
                    // Name 'A', voice 'B' and last 'C' give 'A, <font color="#FF9800">B C</font>';
                    // the standard voice is left out, leaving just 'C' in the colored part.
                    serialLabels.add(cursor.getString(titleColumn)
                            + ", <font color=\"#FF9800\">" + (voice.equals("Стандартный") ? "" : voice + " ")
                            + cursor.getString(lastColumn)
                            + "</font>");
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner stops once the rows are read, before any details arrive.
            swipeRefresh.setRefreshing(false);
            new LoadDetailsTask().execute();
        }

    }

    class LoadDetailsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String serialId;
            String urlSerial;
            String title;
            String description;
            String image;
            // Each batch covers at most five rows going backwards: with 12 rows and 0 loaded, i
            // runs from 11 down to 7; with 3 rows, from 2 down to 0.
            int upperLimit = serialLabels.size() - loadedCount - 5 > 0 ? serialLabels.size() - loadedCount - 5 : 0;
            for (int i = serialLabels.size() - loadedCount - 1; i >= upperLimit; i--) {
                // Counted before the fetch, so any exception later in the loop still marks the row
                // as consumed and it is not retried.
                ++loadedCount;
                try {
                    Log.d("DB", serialUrls.size() + "");
                    // The id is the second dash-separated part of the stored URL; a URL with no
                    // dash throws, and the outer catch skips that row.
                    serialId = serialUrls.get(i).split("-")[1];
                    urlSerial = "http://seasonvar.ru/serialinfo/" + serialId + "/";
                    title = serialLabels.get(i);
                    String textPage = pageLoader.fetchText(urlSerial);
                    Log.d("DB", urlSerial);
                    if (textPage == null) {
                        // page not loaded: undo the count and stop this batch
                        loadedCount--;
                        return null;
                    }
                    Document page = Jsoup.parse(textPage);
                    description = "";
                    try {
                        // A page with no paragraph leaves the description empty.
                        description = Html.fromHtml(page.select("p").first().text()).toString();
                    } catch (Exception ignored) {

                    }
                    image = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                    Log.d("DB", image);
                    // publishProgress hands the four values, in this order, to onProgressUpdate on
                    // the main thread.
                    publishProgress(title, description, image, serialUrls.get(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // A new map for each entry, because items keeps a reference to every map it is given.
            currentItem = new HashMap<>();
            currentItem.put(titleKey, values[0]);
            currentItem.put(descriptionKey, values[1]);
            currentItem.put(imageKey, values[2]);
            currentItem.put(urlKey, values[3]);
            items.add(currentItem);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Once every row is consumed, the loader footer is swapped for the end footer layout.
            if (!hasMoreItems() && listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loaderView);
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(LayoutInflater.from(listView.getContext()).inflate(R.layout.item_listview_footer, null), null, false);
                }
                adapter.notifyDataSetChanged();
            }
            // Cleared last, so the scroll listener can start the next batch.
            loading = false;
        }
    }
}
