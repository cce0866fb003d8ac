/*
 * Shows search results for one filter in a list that fills in as the user scrolls. ListLoadTask
 * posts the filter name and value from the fragment arguments to the site's index page and stores
 * every anchor's absolute link and text in the parallel links and titles lists; on success it
 * starts ItemDetailsTask. Each ItemDetailsTask fetches the info page for up to five not-yet-loaded
 * links and publishes title, first paragraph and cover-image URL as rows in items. Reaching the
 * bottom of the list starts the next batch while loading is clear, and once every link is
 * processed the loader footer is swapped for an end footer.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UpdateInfoFragment2 extends Fragment {
    private String url;

    private final String titleKey = "title";
    private final String descriptionKey = "description";
    private final String imageKey = "image";

    /**
     * Rows shown by adapter, keyed by titleKey, descriptionKey and imageKey; rows are added only
     * on the UI thread, in onProgressUpdate.
     */
    private ArrayList<HashMap<String, Object>> items;
    /**
     * links and titles are filled together by ListLoadTask, so index i in each refers to the same
     * anchor and to row i of items.
     */
    private ArrayList<String> links;
    private ArrayList<String> titles;
    private String pageHtml;

    private HashMap<String, Object> currentItem;
    private NetworkHelper loader;

    /**
     * Number of links whose details were fetched; hasMore compares it with links.size().
     */
    private int loadedCount;

    private UpdateListAdapter adapter;
    private ListView listView;
    private View headerView;
    private LinearLayout footerLoader;
    /**
     * Set while a task runs so scroll events do not start overlapping detail loads. It starts true
     * and only ItemDetailsTask clears it, so after a failed list load no batch is ever started by
     * scrolling.
     */
    private boolean loading;

    private String filterName;
    private String filterValue;

    public UpdateInfoFragment2() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.update_info, container, false);
        Bundle b = getArguments();

        loadedCount = 0;
        loading = true;

        titles = new ArrayList<String>();
        links = new ArrayList<String>();

        loader = new NetworkHelper(getContext());

        SwipeRefreshLayout sw = rootView.findViewById(R.id.swipe);
        assert sw != null;
        // Pull-to-refresh is switched off for this list.
        sw.setEnabled(false);

        listView = rootView.findViewById(R.id.update_info_listView);

        items = new ArrayList<HashMap<String, Object>>();
        currentItem = new HashMap<String, Object>();
        adapter = new UpdateListAdapter(getContext(), items,
                R.layout.update_list_item,
                new String[] { titleKey, descriptionKey, imageKey },
                new int[] {R.id.update_list_title, R.id.update_list_description, R.id.update_list_image });
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerLoader = (LinearLayout) inflater2.inflate(R.layout.update_loader, null);
        headerView = getLayoutInflater().inflate(R.layout.item_listview_footer, null);

        assert listView != null;
        // Footer (the loading indicator) and header are not selectable. The header takes list
        // position 0, which shifts every data row by one.
        listView.addFooterView(footerLoader, null, false /* selectable */
        );
        listView.addHeaderView(headerView, null, false /* selectable */);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last visible position is the last one, header and footer included,
                // i.e. the footer is on screen.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if(hasMore() && !loading) {
                        loading = true;
                        new UpdateInfoFragment2.ItemDetailsTask().execute();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // Arguments must hold FilterName and FilterValue; with no arguments at all, b is null and
        // this line throws.
        filterName = b.getString("FilterName");
        filterValue = b.getString("FilterValue");

        url = "http://seasonvar.ru/index.php";

        // url and both filter fields are set before this call because the task reads them on its
        // background thread.
        new ListLoadTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                startActivity(TabsInfoActivity.createIntent(getContext(), links.get(position - 1), titles.get(position - 1), false));
            }
        });

        return rootView;
    }

    private boolean hasMore() {
        // True while some links still lack fetched details; with zero links it is false from the
        // start.
        return loadedCount != links.size();
    }

    private class ListLoadTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On IOException pageHtml keeps its earlier value, null on a first load, which
                // both this method and onPostExecute treat as no network.
                pageHtml = loader.postForm(url, filterName, filterValue, false);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(pageHtml == null) {
                return null;
            }
            Document doc = Jsoup.parse(pageHtml);
            // Every anchor with an href on the returned page is taken as a result, and its href is
            // made absolute by prefixing the site root.
            Elements ahref = doc.select("a[href]");

            for (int i = 0; i < ahref.size(); i++) {
                links.add("http://seasonvar.ru" + ahref.get(i).attr("href"));
                titles.add(ahref.get(i).text());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();

            if (pageHtml == null) {
                // a screen left meanwhile has no context to say it
                if (getContext() != null)
                    Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            } else {
                // Loads the first batch without waiting for a scroll; loading is still true from
                // onCreateView.
                new UpdateInfoFragment2.ItemDetailsTask().execute();
            }
        }
    }

    private class ItemDetailsTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int i, end;

            // load details for at most five more links
            if(links.size() > loadedCount+5) {
                // With 12 links and loadedCount 10, end is 12; with 30 links it is 15.
                end = loadedCount + 5;
            } else {
                end = links.size();
            }

            for (i = loadedCount; i < end; i++) {
                // Counted before the fetch and undone on failure, so a link whose page fails is
                // tried again by the next batch.
                loadedCount += 1;

                String serialId;
                String link = links.get(i);
                String[] linkParts = link.split("-");
                String title = titles.get(i);
                // The id is the part of the link between its first and second '-'.
                serialId = linkParts[1];

                String html = loader.fetchText("http://seasonvar.ru/serialinfo/" + serialId + "/");

                if(html == null) {
                    loadedCount -= 1;
                    break;
                }

                Document doc = Jsoup.parse(html);
                String description = "";

                // Any failure here, such as a page with no p element, leaves the description empty
                // instead of stopping the batch; Html.fromHtml turns HTML entities in the text
                // into plain characters.
                try {
                    description = Html.fromHtml(doc.select("p").first().text()).toString();
                } catch (Exception e) {
                }


                // Delivered to onProgressUpdate on the UI thread, so each row appears as soon as
                // its page is parsed.
                publishProgress(title, description, "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String...values) {
            super.onProgressUpdate(values);

            String title = values[0];
            String description = values[1];
            String image = values[2];

            // A new map for every row, because the previous map is already stored in items and
            // changing it would alter that row.
            currentItem = new HashMap<String, Object>();
            currentItem.put(titleKey, title);
            currentItem.put(descriptionKey, description);
            currentItem.put(imageKey, image);

            items.add(currentItem);
            adapter.notifyDataSetChanged();
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When nothing is left, the loading footer is replaced by the end footer so the
            // spinner is no longer shown.
            if (!hasMore() && listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerLoader);
                listView.addFooterView(LayoutInflater.from(listView.getContext()).inflate(R.layout.item_listview_footer, null), null, false);
                adapter.notifyDataSetChanged();
            }
            // Cleared last so the next scroll to the bottom can start another batch.
            loading = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
