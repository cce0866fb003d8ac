/*
 * Posts a filter name and value as a form to the site's index page, takes every link in the
 * returned HTML as one entry, and fills a grid with those entries five at a time. PageFetchTask
 * fills the parallel lists serialUrls and serialTitles off the UI thread, and its onPostExecute
 * starts the first LoadMoreTask. Each LoadMoreTask advances loadedCount and publishes title, cover
 * link and id, which onProgressUpdate wraps in a map and appends to items. The loading flag,
 * cleared only when a batch ends, is what lets the scroll listener start the next batch. A grid
 * position indexes straight into the parallel lists because entries are appended in list order.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.NetworkHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.TabsInfoActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FilterListFragment extends Fragment {

    private NetworkHelper pageLoader = new NetworkHelper(getContext());
    private String filterName, filterValue;
    private String baseUrl;
    private String pageHtml;
    private ArrayList<String> serialTitles = new ArrayList<>();
    private ArrayList<String> serialUrls = new ArrayList<>();
    private UpdateAdapter adapter;
    private LightUpdateAdapter lightAdapter;
    private LinearLayout loaderLayout;
    /**
     * Count of fetched entries already published into items, which is also the index of the next
     * entry to publish.
     */
    private int loadedCount = 0;
    private ArrayList<HashMap<String, Object>> items;
    private HashMap<String, Object> currentItem;
    /**
     * Starts true so scrolling cannot start a batch before the first fetch and first batch have
     * finished.
     */
    private boolean loading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.update_info_exp, container, false);
        Bundle arguments = getArguments();
        loaderLayout = (LinearLayout) v.findViewById(R.id.layout_loader);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
        assert refreshLayout != null;
        // Swipe-to-refresh is turned off, so this screen has no pull-down reload.
        refreshLayout.setEnabled(false);
        float scale = getResources().getDisplayMetrics().density;
        GridView gridView = (GridView) v.findViewById(R.id.gridView);
        if (AppSettings.lightTheme)
            gridView.setSelector(R.drawable.background_r_light);
        else
            gridView.setSelector(R.drawable.background_r);
        items = new ArrayList<>();
        currentItem = new HashMap<>();
        // Both arrays are empty, so no key-to-view mapping is supplied here.
        String[] from = {};
        int[] to = {};
        if (AppSettings.lightTheme)
            lightAdapter = new LightUpdateAdapter(getContext(), items, R.layout.update_list_item_exp_light, from, to);
        else
            adapter = new UpdateAdapter(getContext(), items, R.layout.update_list_item_exp, from, to);
        // Only one of the two adapters is ever created, so every later notify must test
        // AppSettings.lightTheme the same way to reach the one that exists.
        gridView.setAdapter(AppSettings.lightTheme ? lightAdapter : adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemsCount) {
                // load the next batch once the end of the grid is reached
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemsCount && hasMoreItems()) {
                    // For example, with 12 rows, 3 visible and the first at index 9, 9 + 3 equals
                    // 12, so a batch starts if none is running.
                    if (!loading) {
                        loading = true;
                        new LoadMoreTask().execute();
                    }
                }
            }
        });

        filterName = arguments.getString("FilterName");
        filterValue = arguments.getString("FilterValue");
        baseUrl = "http://seasonvar.ru/index.php";

        new PageFetchTask().execute();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), TabsInfoActivity.class);
                // The position equals the list index because batches publish entries in list
                // order, starting at index 0.
                intent.putExtra("urlSerial", serialUrls.get(position));
                intent.putExtra("originalName", serialTitles.get(position));
                startActivity(intent);
            }
        });

        return v;
    }

    private boolean hasMoreItems() {
        // False once every fetched link is published, and also when the fetch found none (0 equals
        // 0).
        return loadedCount != serialUrls.size();
    }

    private class PageFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... result) {
            try {
                // On IOException pageHtml stays null, so the null check below covers both a failed
                // request and no response.
                pageHtml = pageLoader.postForm(baseUrl, filterName, filterValue, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (pageHtml != null) {
                Document doc = Jsoup.parse(pageHtml);
                Elements elements = doc.select("a[href]");
                for (int i = 0; i < elements.size(); i++) {
                    // The href is appended to the site root, so links are taken to be
                    // site-relative paths.
                    serialUrls.add("http://seasonvar.ru" + elements.get(i).attr("href"));
                    serialTitles.add(elements.get(i).text());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (AppSettings.lightTheme)
                lightAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
            // With no page, no batch is started and loading stays true, so scrolling never starts
            // one either.
            if (pageHtml == null) {
                // a screen left meanwhile has no context to say it
                if (getContext() != null)
                    Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            } else
                new LoadMoreTask().execute();
        }
    }

    private class LoadMoreTask extends AsyncTask<Void, String, Void> {

	    @Override
        protected Void doInBackground(Void... params) {
            // publish up to five more entries per run
            int end = serialUrls.size() > loadedCount + 5 ? loadedCount + 5 : serialUrls.size();
            // For example, with 12 links and loadedCount at 10, end is 12 and this run publishes
            // two entries.
            for (int i = loadedCount; i < end; i++) {
                loadedCount++;
            	// The id is the second dash-separated part of the URL: a URL ending
            	// "/serial-1234-name.html" gives "1234".
            	String serialId = serialUrls.get(i).split("-")[1];
                String imageLink = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                publishProgress(serialTitles.get(i), imageLink, serialId);
            }
            return null;
        }

	    @Override
	    protected void onProgressUpdate(String... progress) {
		    super.onProgressUpdate(progress);

        	// A new map on each call, because items holds references and reusing one map would
        	// make every row show the last entry.
        	currentItem = new HashMap<>();
        	currentItem.put("title", progress[0]);
	        currentItem.put("image", progress[1]);
        	currentItem.put("idSerial", progress[2]);
        	items.add(currentItem);

        	// The loader view is hidden when the first entry arrives.
        	if (loaderLayout.getVisibility() == View.VISIBLE)
        		loaderLayout.setVisibility(View.GONE);

        	if (AppSettings.lightTheme)
        		lightAdapter.notifyDataSetChanged();
        	else
        		adapter.notifyDataSetChanged();
	    }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        	// Cleared only after the whole batch, so scroll events during a batch cannot start an
        	// overlapping one.
        	loading = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
