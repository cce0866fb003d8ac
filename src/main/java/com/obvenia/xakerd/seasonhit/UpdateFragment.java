/*
 * Shows the update feed as a list of series rows, filled in batches of five as the user scrolls
 * and refreshed from the top by pull-to-refresh. InitialLoadTask fetches the RSS text once and
 * parses it into itemNodes. LoadMoreTask turns the next items into rows, fetching each series page
 * for its description. RefreshTask refetches the feed and prepends rows that come before the
 * previously newest title. Titles are read not from the DOM but by walking cdataMatcher over the
 * raw feed text in step with loadedCount, so the matcher, loadedCount, items, links and subtitles
 * must advance together.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateFragment extends android.support.v4.app.Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private View headerView;
    private UpdateListAdapter adapter;
    private LinearLayout loaderView;
    private NetworkHelper network;
    /**
     * Row maps for the adapter, keyed by titleKey, descriptionKey and imageKey. Index i here
     * matches index i in links and subtitles.
     */
    private ArrayList<HashMap<String, Object>> items;
    /**
     * Parallel to items: the subtitle and feed link of each row, read by position in onItemClick.
     */
    private ArrayList<String> subtitles = new ArrayList<>();
    private ArrayList<String> links = new ArrayList<>();
    private HashMap<String, Object> currentItem;
    /**
     * True while an initial or paging load runs. It is set before such a task starts and cleared
     * when it ends, so onScroll and onRefresh don't start a second one.
     */
    private boolean loading;
    /**
     * How many feed items have been turned into rows, including rows added by refresh. It also
     * tells how many item titles cdataMatcher has passed after the channel title.
     */
    private int loadedCount;
    /**
     * Raw feed text of the last successful load. It stays null until then, which onRefresh reads
     * as the first load never having got the feed.
     */
    private String rssXml;
    private NodeList itemNodes;
    /**
     * Sits on the title of the last consumed item, or on the channel title before any row exists,
     * so each find() yields the next row's title.
     */
    private Matcher cdataMatcher;
    private final String titleKey = "title", descriptionKey = "description",
            imageKey = "image";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.update_info, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorOrangePrimary);

        listView = (ListView) rootView.findViewById(R.id.update_info_listView);
        // The view can be created again while the fragment lives, so paging state and the row
        // lists restart from empty here.
        loadedCount = 0;
        loading = true;
        subtitles.clear();
        links.clear();
        items = new ArrayList<>();
        currentItem = new HashMap<String, Object>();
        adapter = new UpdateListAdapter(getContext(), items,
                R.layout.update_list_item, new String[]{titleKey,
                descriptionKey, imageKey}, new int[]{
                R.id.update_list_title, R.id.update_list_description,
                R.id.update_list_image});
        // The header uses the same layout that later serves as the end-of-list footer, and it
        // shifts every row position by one.
        headerView = getLayoutInflater(savedInstanceState)
                .inflate(R.layout.item_listview_footer, null);
        loaderView = (LinearLayout) ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.update_loader,
                null);
        // The loader footer shows while more items remain; updateFooter swaps it out at the end.
        listView.addFooterView(loaderView, null, false);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last visible child is the last in the list, footer included, e.g.
                // 3 + 5 == 8. hasMoreItems is false before the first parse, so scrolling can't
                // start paging early.
                if (visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && hasMoreItems() && !loading) {
                    loading = true;
                    new LoadMoreTask().execute();
                }
            }
        });
        // Starts the chain: InitialLoadTask fetches the feed and then runs the first LoadMoreTask.
        new InitialLoadTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is shifted by one because of the header view
                getActivity().startActivity(TabsInfoActivity.createIntent(getContext(),
                        links.get(position - 1),
                        subtitles.get(position - 1),
                        true));
            }
        });
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Three cases are handled. With nothing running and no feed yet, the initial load repeats.
        // With nothing running and a feed, RefreshTask looks for new items. While a load is in
        // progress, the spinner just stops.
        if (!loading && rssXml == null) {
            // the first load found no network: it runs again
            loading = true;
            new InitialLoadTask().execute();
        } else if (!loading) {
            new RefreshTask().execute();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * False before any feed is parsed and once every item is consumed, e.g. with 12 items and
     * loadedCount 12.
     */
    private boolean hasMoreItems() {
        return itemNodes != null && loadedCount != itemNodes.getLength();
    }

    private class InitialLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the background thread. The regex matches CDATA plus everything up to the next
         * ']', so <![CDATA[Name]]> matches as CDATA[Name. The first find() lands on the channel's
         * own title, so later finds give item titles in order.
         */
        protected Void loadFeed(Void... params) {
            network = new NetworkHelper(getContext());
            rssXml = network.fetchText("http://seasonvar.ru/rss.php");
            if (rssXml != null) {
                org.w3c.dom.Document doc = network.parseXml(rssXml);
                itemNodes = doc.getElementsByTagName("item");
                Pattern cdata = Pattern.compile("CDATA+([^\\]])*");
                cdataMatcher = cdata.matcher(rssXml);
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

        /**
         * Runs on the UI thread. With a feed, paging continues and LoadMoreTask later clears
         * loading. Without one, loading is cleared here and a connect-to-network toast shows if
         * the fragment is still attached.
         */
        protected void onFeedLoaded(Void result) {
            super.onPostExecute(result);
            if (rssXml != null) {
                new LoadMoreTask().execute();
            } else {
                loading = false;
                if (getContext() != null)
                    Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            }
            swipeRefresh.setRefreshing(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFeed(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFeedLoaded(result);
        }

    }

    private class LoadMoreTask extends AsyncTask<Void, String, Void> {

        /**
         * Consumes up to five items per run, with end = min(loadedCount + 5, item count). For
         * example, 12 items and loadedCount 10 give end 12, so two rows are added.
         */
        protected Void loadMoreItems(Void... params) {
            int end = itemNodes.getLength() > loadedCount + 5 ? loadedCount + 5
                    : itemNodes.getLength();
            for (int i = loadedCount; i < end; i++) {
                // Counted before the fetch. When the series page can't be fetched, the count is
                // undone and the batch stops. That item is left for the next scroll, and
                // cdataMatcher has not yet moved past its title.
                loadedCount++;
                try {
                    Element rssItem = (Element) itemNodes.item(i);
                    String item_link = network.getElementText(rssItem, "link");
                    // The series id is the second '-'-separated piece of the link, e.g. a-123-b
                    // gives 123. The id names both the info page and the poster image.
                    String serialId = item_link.split("-")[1];
                    String response = network.fetchText("http://seasonvar.ru/serialinfo/" + serialId + "/");
                    if (response == null) {
                        loadedCount--;
                        return null;
                    }
                    links.add(item_link);

                    // skip the "CDATA[" prefix of the match
                    String name = "";
                    if (cdataMatcher.find()) {
                        // start + 6 drops the six-character CDATA[ prefix, e.g. CDATA[Name gives
                        // Name. If no title remains, the row gets an empty name.
                        name = rssXml.substring(cdataMatcher.start() + 6,
                                cdataMatcher.end());
                    }
                    Document soup = Jsoup.parse(response);
                    String description = "";
                    try {
                        // The description is the text of the first <p> on the info page, passed
                        // through Html.fromHtml to turn entities into characters. A page without
                        // <p> leaves it empty.
                        description = soup.select("p").first().text();
                        description = Html.fromHtml(description).toString();
                    } catch (Exception e) {

                    }
                    String poster = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                    subtitles.add("Сериал");
                    // Rows are handed over through publishProgress, so items and the adapter
                    // change only on the UI thread, one row at a time.
                    publishProgress(name, description, poster);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Appends the row after the rows already shown.
         */
        protected void addItem(String... values) {
            super.onProgressUpdate(values);
            currentItem = new HashMap<String, Object>();
            currentItem.put(titleKey, values[0]);
            currentItem.put(descriptionKey, values[1]);
            currentItem.put(imageKey, values[2]);
            items.add(currentItem);
            adapter.notifyDataSetChanged();
        }

        protected void updateFooter(Void result) {
            super.onPostExecute(result);
            // Once every item is consumed, the loader footer is replaced by the end-of-list footer
            // so no spinner remains.
            if (!hasMoreItems() && listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loaderView);
                listView.addFooterView(LayoutInflater.from(listView.getContext()).inflate(R.layout.item_listview_footer, null), null, false);
            }
            adapter.notifyDataSetChanged();
            // Cleared last, so onScroll can start another batch only after the adapter is up to
            // date.
            loading = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadMoreItems(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateFooter(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            addItem(values);
        }

    }

    /**
     * Fetches the feed anew and walks its items from the top, making a row of each until it
     * reaches the title that heads the shown feed. New rows are inserted in feed order above the
     * old ones. Its rssXml and itemNodes shadow the fragment's, and they replace them only when
     * something new was found.
     */
    private class RefreshTask extends AsyncTask<Void, String, Void> {

        String rssXml;
        NodeList itemNodes;
        boolean hasNew = false;
        int newCount = 0, shownCount = 0;

        protected Void loadNewItems(Void... params) {
            rssXml = network.fetchText("http://seasonvar.ru/rss.php");
            if (rssXml != null) {
                org.w3c.dom.Document doc = network.parseXml(rssXml);
                itemNodes = doc.getElementsByTagName("item");
                Pattern cdata = Pattern.compile("CDATA+([^\\]])*");
                Matcher matcher = cdata.matcher(rssXml);
                // Two finds on the old feed skip its channel title and land on its first item's
                // title, the newest one already shown. One find on the new feed skips its channel
                // title.
                Matcher oldMatcher = cdata.matcher(UpdateFragment.this.rssXml);
                oldMatcher.find();
                oldMatcher.find();
                matcher.find();
                Pattern pattern = Pattern.compile("align=\"left\">([^<])*");
                for (int i = 0; i < itemNodes.getLength(); i++) {
                    try {
                        Element rssItem = (Element) itemNodes.item(i);
                        String item_link = network.getElementText(rssItem, "link");
                        String serialId = item_link.split("-")[1];
                        String name;
                        if (matcher.find()) {
                            name = rssXml
                                    .substring(matcher.start() + 6, matcher.end());
                        } else {
                            name = "";
                        }
                        // stop at the first title that is already shown
                        if (!name.contains(UpdateFragment.this.rssXml.substring(
                                oldMatcher.start() + 6, oldMatcher.end()))) {
                            // The check uses contains, not equals, so a new title that includes
                            // the shown title as a substring also counts as shown.
                            hasNew = true;
                            // Each new row counts as consumed, so paging and the later
                            // cdataMatcher repositioning skip it. The undo on a failed fetch
                            // mirrors LoadMoreTask.
                            loadedCount++;
                            String response = network.fetchText("http://seasonvar.ru/serialinfo/"
                                    + serialId + "/");
                            if (response == null) {
                                loadedCount--;
                                return null;
                            }
                            // newCount is the insertion point, so links and subtitles hold the new
                            // rows in feed order ahead of the old ones, matching items in addItem.
                            links.add(newCount, item_link);
                            Matcher matcher1 = pattern.matcher(response);
                            String description = "";
                            try {
                                if(matcher1.find()){
                                    // The description is cut from the text after the first match
                                    // of pattern at a fixed offset, then decoded with
                                    // Html.fromHtml. No match leaves it empty.
                                    description = Html.fromHtml(response.substring(matcher1.start() + 22,
                                            matcher1.end())).toString();
                                }
                            } catch (Exception e) {
                            }
                            String poster = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                            subtitles.add(newCount++, "Сериал");
                            publishProgress(name, description, poster);
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Inserts at shownCount, which rises per row. Rows published as A then B land at positions
         * 0 and 1, above the older rows.
         */
        protected void addItem(String... values) {
            super.onProgressUpdate(values);
            currentItem = new HashMap<String, Object>();
            currentItem.put(titleKey, values[0]);
            currentItem.put(descriptionKey, values[1]);
            currentItem.put(imageKey, values[2]);
            items.add(shownCount++, currentItem);
            adapter.notifyDataSetChanged();
        }

        protected void finishRefresh(Void result) {
            super.onPostExecute(result);
            // A null feed means the fetch failed; the old feed, itemNodes and matcher stay as they
            // were.
            if (rssXml == null && getContext() != null) {
                Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT)
                        .show();
            }
            if (hasNew) {
                UpdateFragment.this.rssXml = rssXml;
                UpdateFragment.this.itemNodes = itemNodes;
                // past the channel's title and the rows shown, at the next row's title
                cdataMatcher = Pattern.compile("CDATA+([^\\]])*").matcher(rssXml);
                // This makes loadedCount + 1 finds: one for the channel title and one per shown
                // row. For example, loadedCount 7 gives 8 finds, so the next find() yields the
                // title of item index 7.
                for (int i = 0; i <= loadedCount; i++) cdataMatcher.find();
            }
            // The spinner stops whatever the outcome.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadNewItems(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishRefresh(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            addItem(values);
        }

    }

}
