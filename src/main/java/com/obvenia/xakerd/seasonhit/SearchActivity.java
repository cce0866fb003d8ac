/*
 * Shows search results for a series query. A single background pass scrapes the list of matching
 * titles and links. Details such as the description and cover image are then fetched five at a
 * time as the user scrolls. SearchResultsTask fills the parallel titles and links lists and then
 * starts the first LoadMoreTask. Each LoadMoreTask advances loadedCount and appends adapter rows
 * on the main thread through onProgressUpdate. The loading flag stops scroll events from starting
 * a second batch while one runs, and hasMoreResults decides when the loader footer gives way to an
 * end footer.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity {

    /**
     * Raw HTML of the search page; null after the fetch means it failed, which onPostExecute uses
     * to choose between a toast and the first detail batch.
     */
    String searchPage;
    private ListView listView;
    /**
     * titles and links are parallel: index i in both describes the same result. Both are filled
     * only in SearchResultsTask.doInBackground and only read afterwards.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> links = new ArrayList<>();
    private UpdateListAdapter adapter;
    private LinearLayout foundLayout, loaderFooter;
    private RelativeLayout notFoundLayout;
    /**
     * Rows backing the adapter, each a map keyed by titleKey, descriptionKey and imageKey; it
     * grows only in onProgressUpdate, so it trails titles until every batch has run.
     */
    private ArrayList<HashMap<String, Object>> items;
    private HashMap<String, Object> currentItem;
    private final String titleKey = "title", descriptionKey = "description", imageKey = "image";
    private TextView antiPirateView;
    private View headerView;
    private AdView adView;
    private String searchUrl;
    private NetworkHelper pageLoader = new NetworkHelper(this);
    /**
     * Number of results whose details have been requested, which is also the index where the next
     * batch starts.
     */
    private int loadedCount = 0;
    /**
     * Starts true so scroll callbacks during the initial search cannot start a batch; only the end
     * of a LoadMoreTask sets it back to false.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppSettings.lightTheme) setTheme(AppSettings.themeResId);
        setContentView(R.layout.activity_search);
        Bundle arguments = getIntent().getExtras();
        // The "find" extra supplies both the toolbar title and, when no "url" extra is given, the
        // search query.
        String findText = arguments.getString("find");
        antiPirateView = (TextView)findViewById(R.id.antiPirate);
        // The placeholder is shown only while ads are enabled; onAdLoaded later hides it in favour
        // of the banner.
        if(AppSettings.adsDisabled) antiPirateView.setVisibility(View.GONE); else antiPirateView.setVisibility(View.VISIBLE);
        // Sized to the banner dimensions so swapping the placeholder for the ad does not shift the
        // layout.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)antiPirateView.getLayoutParams();
        p.width = AppSettings.bannerWidth;
        p.height = AppSettings.bannerHeight;
        antiPirateView.setLayoutParams(p);
        notFoundLayout = (RelativeLayout)findViewById(R.id.not_found_layout);
        foundLayout = (LinearLayout)findViewById(R.id.found_layout);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe);
        assert refreshLayout != null;
        // Pull-to-refresh is turned off; the layout is used only as a container here.
        refreshLayout.setEnabled(false);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
        assert actionBar != null;
        listView = (ListView)findViewById(R.id.update_info_listView);
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_search);
        if(AppSettings.lightTheme){
            antiPirateView.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background_light));
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else {
            antiPirateView.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background));
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack));
        }
        items = new ArrayList<>();
        currentItem = new HashMap<>();
        adapter = new UpdateListAdapter(this, items, R.layout.update_list_item, new String[]{titleKey, descriptionKey, imageKey}, new int[]{R.id.update_list_title, R.id.update_list_description, R.id.update_list_image});
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader footer stays at the bottom while more results remain and is replaced by an
        // end footer once all are loaded.
        loaderFooter = (LinearLayout)li.inflate(R.layout.update_loader, null);
        headerView = getLayoutInflater().inflate(R.layout.item_listview_footer, null);
        assert listView != null;
        // Header and footer are added before setAdapter, which older ListView versions require;
        // passing false makes them unclickable.
        listView.addFooterView(loaderFooter, null, false);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Ignores callbacks made during layout when nothing is visible yet.
                if(visibleItemCount <= 0) return;
                // Load the next portion once the end of the list is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Example: header, five rows and footer give totalItemCount 7; with
                    // firstVisibleItem 2 and visibleItemCount 5 the sum is 7, so the next batch
                    // starts if results remain and none is loading.
                    if (hasMoreResults() && !loading) {
                        loading = true;
                        new LoadMoreTask().execute();
                    }
                }
            }
        });
        actionBar.setTitle("Поиск: " + findText);
        try {
            // A "url" extra takes precedence and is appended to the site root; otherwise the query
            // is URL-encoded into the search path.
            if(getIntent().hasExtra("url"))
                searchUrl = "http://seasonvar.ru/" + URLEncoder.encode(arguments.getString("url"), "UTF-8");
            else
                searchUrl = "http://seasonvar.ru/search?q=" + URLEncoder.encode(findText, "UTF-8");
        } catch (UnsupportedEncodingException e){
            // If encoding fails, searchUrl stays null and that null is what the fetch receives.
            e.printStackTrace();
        }
        // Started only after searchUrl is set, because the task reads that field in the
        // background.
        new SearchResultsTask().execute();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Position is shifted by one because of the header view
                Intent intent = TabsInfoActivity.createIntent(SearchActivity.this, links.get(position - 1), titles.get(position - 1), false);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches and parses the search page off the main thread, then updates the UI, requests the
     * ad, shows the empty state if needed and starts the first detail batch.
     */
    class SearchResultsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids){
            searchPage = pageLoader.fetchText(searchUrl);
            if(searchPage == null) return null;
            Document doc = Jsoup.parse(searchPage);
            // Each result block contributes its first link: the href, prefixed with the site root
            // because it is relative, and the link text as the title.
            Elements items = doc.select("div.pgs-search-info");
            Element aTag;
            for(int i = 0; i < items.size(); i++){
                aTag = items.get(i).select("a[href]").first();
                // LoadMoreTask later takes the second dash-separated field of this link as the
                // series id.
                links.add("http://seasonvar.ru" + aTag.attr("href"));
                titles.add(aTag.text());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            // items is still empty at this point; rows appear only as LoadMoreTask publishes them.
            adapter.notifyDataSetChanged();
            adView = (AdView) findViewById(R.id.ad_view);
            AdRequest request = new AdRequest.Builder().build();
            // An ad is requested only when ads are enabled, but the listener is attached either
            // way.
            if(!AppSettings.adsDisabled) adView.loadAd(request);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    super.onAdLoaded();
                    // Swaps only while the banner is still hidden, so later reloads of the ad do
                    // not toggle the views again.
                    if(adView != null && adView.getVisibility() == View.GONE)
                    {
                        adView.setVisibility(View.VISIBLE);
                        antiPirateView.setVisibility(View.GONE);
                    }
                }
            });
            // Zero results, including a failed fetch, switch to the not-found layout.
            if(titles.size() == 0) {
                foundLayout.setVisibility(View.GONE);
                notFoundLayout.setVisibility(View.VISIBLE);
            }
            // After a failed fetch no batch starts and loading stays true, so scrolling starts
            // nothing either.
            if(searchPage == null)
                Toast.makeText(getApplicationContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            else
                new LoadMoreTask().execute();
        }
    }

    /**
     * Fetches details for up to five further results and publishes each row as soon as it is
     * ready.
     */
    class LoadMoreTask extends AsyncTask<Void, String, Void>{
        @Override
        protected Void doInBackground(Void... voids){
            String serialId, title, image, description, serialPage;
            int i, max;
            Document serialPageDoc;
            // Example: loadedCount 10 with 23 links gives max 15; with 12 links it gives max 12.
            if(links.size() > (loadedCount + 5)) max = loadedCount + 5; else max = links.size();
            for(i = loadedCount; i < max; i++){
                // Counted before the fetch so that a failure can roll it back below.
                loadedCount++;
                // Example: a link ending in "serial-1234-Name.html" yields "1234", used for both
                // the info page and the cover image.
                serialId = links.get(i).split("-")[1];
                title = titles.get(i);
                serialPage = pageLoader.fetchText("http://seasonvar.ru/serialinfo/" + serialId + "/");
                // On a failed fetch this result is un-counted and the batch stops, so the next
                // scroll retries from the same index.
                if(serialPage == null){
                    loadedCount--;
                    break;
                }
                serialPageDoc = Jsoup.parse(serialPage);
                description = "";
                // The description stays empty when the page has no paragraph; any exception is
                // swallowed.
                try{
                    description = Html.fromHtml(serialPageDoc.select("p").first().text()).toString();
                }catch(Exception e){
                }
                // Only the cover URL is built here; the image itself is not fetched by this task.
                image = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                publishProgress(title, description, image);
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // A new map for every row; reusing one map would make all rows show the last values.
            currentItem = new HashMap<>();
            currentItem.put(titleKey, values[0]);
            currentItem.put(descriptionKey, values[1]);
            currentItem.put(imageKey, values[2]);
            items.add(currentItem);
            adapter.notifyDataSetChanged();
        }
        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            // Once every result is loaded, the loader footer is replaced by the end footer.
            if (!hasMoreResults()) {
                if(listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loaderFooter);
                    listView.addFooterView(getLayoutInflater().inflate(R.layout.item_listview_footer, null), null, false);
                    adapter.notifyDataSetChanged();
                }
            }
            // Re-enables scroll-triggered loading only after this batch has finished.
            loading = false;
        }
    }

    private boolean hasMoreResults(){
        // loadedCount never exceeds links.size(), because each batch stops at the list size.
        return loadedCount != links.size();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView stays null until the search finishes, hence the checks in the lifecycle methods.
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy tears the activity down.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
}
