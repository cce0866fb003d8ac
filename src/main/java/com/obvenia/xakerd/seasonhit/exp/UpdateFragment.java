/*
 * Fetches an RSS feed, parses it into item nodes and shows the entries in a GridView, five at a
 * time, as the user scrolls to the end. FeedLoadTask downloads and parses the whole feed in the
 * background, then starts a LoadMoreTask. LoadMoreTask reads the next batch of nodes, publishes a
 * title, cover URL and id for each entry, and appends them to the list behind whichever adapter
 * the theme selected. The loading flag keeps refreshes and scroll-triggered loads from
 * overlapping. Clicking a cell opens TabsInfoActivity with the link and title at the same index.
 */
package com.obvenia.xakerd.seasonhit.exp;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UpdateFragment loads the updates from RSS feed and
 * presents them to user in GridView
 */
public class UpdateFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Counts the feed item nodes already consumed, whether or not they were read successfully. The
     * next batch starts at this index.
     */
    private int loadedCount;
    private SwipeRefreshLayout swipeLayout;
    /**
     * True while a feed or batch task is in flight. It is set before any task starts and cleared
     * when LoadMoreTask finishes or the feed load fails.
     */
    private boolean loading;
    private LinearLayout loader;
    private NetworkHelper fetcher;
    /**
     * Walks the CDATA sections of feedXml in order. Its position is shared state that each batch
     * advances.
     */
    private Matcher cdataMatcher;
    private String feedXml;
    private NodeList feedItems;
    private ArrayList<HashMap<String, Object>> items;
    private HashMap<String, Object> currentItem;
    private UpdateAdapter adapter;
    private LightUpdateAdapter lightAdapter;
    /**
     * titles, links and items grow together, one entry per successfully read node, so a grid
     * position indexes all three.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> links = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //init views
        View view = inflater.inflate(R.layout.update_info_exp, container, false);
        GridView gridView = ((GridView) view.findViewById(R.id.gridView));
        //init loader
        loadedCount = 0;
        // onCreateView can run again for the same fragment, so the counters and lists are reset
        // before the new load starts.
        loading = true;
        titles.clear();
        links.clear();
        //init loader views
        loader = (LinearLayout) view.findViewById(R.id.layout_loader);
        //get density
        float density = getResources().getDisplayMetrics().density; //get screen density
        //set grid item selector
        if (AppSettings.lightTheme) {
            gridView.setSelector(R.drawable.background_r_light);
        } else {
            gridView.setSelector(R.drawable.background_r);
        }
        //create update items
        items = new ArrayList<>();
        currentItem = new HashMap<>();
        if (AppSettings.lightTheme)
            lightAdapter = new LightUpdateAdapter(getContext(), items, R.layout.update_list_item_exp_light,
                    new String[]{}, new int[]{});
        else
            adapter = new UpdateAdapter(getContext(), items, R.layout.update_list_item_exp,
                    new String[]{}, new int[]{});
        // Only the adapter matching the theme is created, and the same theme check picks it here
        // and in every notify call.
        gridView.setAdapter(AppSettings.lightTheme ? lightAdapter : adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                startActivity(TabsInfoActivity.createIntent(getContext(), links.get(position),
                        titles.get(position), true));
            }
        });
        //setup scroll listener
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //unused
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                //when reach end of list load more items
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && hasMoreItems() && !loading) {
                    // The end is reached when the first visible position plus the visible count
                    // equals the total. Setting the flag before execute stops later onScroll calls
                    // from starting a second batch.
                    loading = true;
                    new LoadMoreTask().execute();
                }
            }
        });
        //setup swipe refresh layout
        this.swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        this.swipeLayout.setOnRefreshListener(this);
        //set the colors of refresh progress bar
        this.swipeLayout.setColorSchemeResources(R.color.colorOrangePrimary);
        //load feed
        new FeedLoadTask().execute();
        return view;
    }

    /**
     * Method for swipe to refresh
     */
    @Override
    public void onRefresh() {
        // A refresh during a load is ignored, and only the spinner is stopped.
        if (!loading) {
            loading = true;
            titles.clear();
            loadedCount = 0;
            // The lists are cleared and the adapter notified first, so the grid empties before the
            // new feed arrives.
            items.clear();
            links.clear();
            if (AppSettings.lightTheme)
                lightAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
            //load feed again
            new FeedLoadTask().execute();
        } else
            swipeLayout.setRefreshing(false);
    }

    private boolean hasMoreItems() {
        // A null feedItems, before any feed has been parsed, counts as having more to load.
        return feedItems == null || this.loadedCount < this.feedItems.getLength();
    }

    /**
     * The task for loading XML feed from server
     */
    private class FeedLoadTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            //create URL fetcher
            fetcher = new NetworkHelper(getContext());
            // A null result is the case the rest of this task treats as a failed load.
            feedXml = fetcher.fetchText("http://seasonvar.ru/rss.php");
            if (feedXml != null) {
                //parse XML
                Document feedDoc = fetcher.parseXml(feedXml);
                //get list of items
                feedItems = feedDoc.getElementsByTagName("item");
                //matcher for CDATA in feed
                Pattern pattern = Pattern.compile("CDATA+([^\\]])*");
                cdataMatcher = pattern.matcher(feedXml);
                // The first CDATA match is consumed here, so the first find() in LoadMoreTask
                // returns the second CDATA section of the feed.
                cdataMatcher.find();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //start loading more items when feed is loaded
            if (feedXml != null)
                new LoadMoreTask().execute();
            else {
                //allow a later refresh after a failed load
                loading = false;
                if (getContext() != null)
                    Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            }
            // This runs on both paths, so the pull-to-refresh spinner stops once the feed step
            // ends.
            swipeLayout.setRefreshing(false);
        }
    }

    private class LoadMoreTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The batch end is min(loadedCount + 5, length). With 12 nodes and 10 already loaded,
            // it reads nodes 10 and 11.
            int itemsEnd = (feedItems.getLength() > loadedCount + 5) ?
                    loadedCount + 5 : feedItems.getLength();
            for (int i = loadedCount; i < itemsEnd; i++) {
                // The counter is incremented before the try, so a node that throws is skipped for
                // good rather than retried.
                loadedCount++;
                try {
                    Element item = (Element) feedItems.item(loadedCount - 1);
                    String link = fetcher.getElementText(item, "link");
                    // The serial id is the second dash-separated part of the link, so "a-123-b"
                    // gives "123". A link without a dash throws before anything is added, which
                    // keeps the three lists aligned.
                    String idSerial = link.split("-")[1];
                    links.add(link);
                    //get from CDATA
                    String title = "";
                    if (cdataMatcher.find())
                        title = feedXml.substring(cdataMatcher.start() + 6, cdataMatcher.end());
                    // Every entry gets the same fixed label, which the click handler passes on as
                    // the title.
                    titles.add("Сериал");
                    String cover = "http://cdn.seasonvar.ru/oblojka/" + idSerial + ".jpg";
                    // This hands the values to onProgressUpdate on the UI thread, where items and
                    // the adapter are changed.
                    publishProgress(title, cover, idSerial);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // A fresh map is made for each entry, since the list keeps a reference to every map it
            // holds.
            currentItem = new HashMap<>();
            currentItem.put("title", values[0]);
            currentItem.put("image", values[1]);
            currentItem.put("idSerial", values[2]);
            items.add(currentItem);
            // The loader is hidden as soon as the first entry arrives.
            if (loader.getVisibility() == View.VISIBLE)
                loader.setVisibility(View.GONE);
            if (AppSettings.lightTheme)
                lightAdapter.notifyDataSetChanged();
            else
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The flag is cleared only when the whole batch finishes, which lets a new scroll load
            // or refresh start.
            loading = false;
        }
    }
}
