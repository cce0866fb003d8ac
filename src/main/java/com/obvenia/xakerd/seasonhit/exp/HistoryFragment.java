/*
 * Shows the rows of the local SQLite history table in a grid, building cover entries five at a
 * time from the last row backwards, with pull-to-refresh and a reload on resume when
 * AppSettings.historyChanged is set. HistoryLoadTask reads every row into the parallel lists urls
 * and titles, and its onPostExecute starts a CoverLoadTask. CoverLoadTask counts offset up from
 * the end of those lists and appends one map per row to items. The loading flag is shared by the
 * scroll listener, onRefresh and both tasks, so only one load chain runs at a time.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.TabsInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private final String titleKey = "title";
    private final String urlKey = "url";
	private ArrayList<HashMap<String, Object>> items;
	private HashMap<String, Object> currentItem;
    private ArrayList<String> urls = new ArrayList<>();
	private ArrayList<String> titles = new ArrayList<>();
	private UpdateAdapter adapter;
	private LightUpdateAdapter lightAdapter;
	private LinearLayout loaderLayout;
    /**
     * Number of rows, counted from the end of titles, already processed into grid items.
     */
    private int offset;
	private boolean loading;
    public SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.update_info_exp, container, false);

		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.colorOrangePrimary);
		loaderLayout = (LinearLayout) v.findViewById(R.id.layout_loader);
		GridView gridView = (GridView) v.findViewById(R.id.gridView);

		// State is reset here because the fields can outlive a destroyed view, and the fresh load
		// reads the current table, so a pending change flag is cleared.
		offset = 0;
		loading = true;
		urls.clear();
		titles.clear();
		AppSettings.historyChanged = false;
		float scale = getResources().getDisplayMetrics().density;
		if (AppSettings.lightTheme)
			gridView.setSelector(R.drawable.background_r_light);
        else
			gridView.setSelector(R.drawable.background_r);
        items = new ArrayList<>();
        String[] from = {};
        int[] to = {};
        currentItem = new HashMap<>();
        if (AppSettings.lightTheme)
			lightAdapter = new LightUpdateAdapter(getContext(), items, R.layout.update_list_item_exp_light, from, to);
		else
			adapter = new UpdateAdapter(getContext(), items, R.layout.update_list_item_exp, from, to);
		gridView.setAdapter(AppSettings.lightTheme ? lightAdapter : adapter);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next batch once the end of the grid is reached
				if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && hasMoreItems()) {
					if (!loading) {
						loading = true;
						new CoverLoadTask().execute();
					}
				}
			}
        });
        new HistoryLoadTask().execute();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Url and title come from the item map, not the parallel lists, because the grid
                // holds them in reverse list order.
                startActivity(TabsInfoActivity.createIntent(getContext(),
						items.get(position).get("url").toString(), items.get(position).get("title").toString(), true));
            }
        });
        return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        if (AppSettings.historyChanged) {
            AppSettings.historyChanged = false;
            // Shows the spinner; onRefresh hides it again if a load is already running.
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    private boolean hasMoreItems() {
		// False once every row is processed, and at once for an empty table (0 equals 0).
		return offset != titles.size();
	}

	@Override
	public void onRefresh() {
		// A refresh during a running chain is refused, so two chains never append into the same
		// lists.
		if (!loading) {
			loading = true;
			offset = 0;
			items.clear();
			titles.clear();
			urls.clear();
			// The grid is notified after clearing so no stale rows stay on screen while the table
			// is read again.
			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();
			new HistoryLoadTask().execute();
		} else
			refreshLayout.setRefreshing(false);
	}

	private class HistoryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			HitDatabaseHelper hitDatabaseHelper = new HitDatabaseHelper(getContext());
			SQLiteDatabase db = hitDatabaseHelper.getReadableDatabase();
			// All columns and all rows, with no ordering or filter, so rows come in the order the
			// query returns them.
			Cursor cursor = db.query("history",
					null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int columnName = cursor.getColumnIndex("name");
				int columnUrlSerial = cursor.getColumnIndex("urlSerial");
				int columnTranslate = cursor.getColumnIndex("translate");
				int columnLast = cursor.getColumnIndex("last");
				String fontColor;
				// The colour tag goes into the title string itself, so each title holds HTML
				// markup whose colour depends on the theme.
				if (AppSettings.lightTheme)
					fontColor = "<font color=\"#ffffff\">";
				else
					fontColor = "<font color=\"#FF9800\">";

				do {
					urls.add(cursor.getString(columnUrlSerial));
					String translate = cursor.getString(columnTranslate);
					// For name "A", translate "B" and last "C" the title is "A, " followed by the
					// font tag, "B C" and the closing tag; when translate equals the literal, only
					// "C" goes inside the tag.
					titles.add(cursor.getString(columnName) + ", "
							+ fontColor +
							(translate.equals("Стандартный") ? "" : translate  + " ") +
							cursor.getString(columnLast) + "</font>");
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The spinner stops once rows are read, before any cover entries exist.
			refreshLayout.setRefreshing(false);
			new CoverLoadTask().execute();
		}
	}

	class CoverLoadTask extends AsyncTask<Void, String, Void> {

		String imageKey = "image";

		@Override
		protected Void doInBackground(Void... result) {
			// walk the history from the newest entry backwards, five entries per run
			int start = titles.size() - offset - 5 > 0 ? titles.size() - offset - 5 : 0;

			for (int i = titles.size() - offset - 1; i >= start; i--) {
				// Counted before the try, so a row whose URL fails below still counts as processed
				// and hasMoreItems can still reach equality.
				offset++;
            	try {
                    // A URL without a dash makes split return one part and the index throws; the
                    // catch skips that row.
                    String serialId = urls.get(i).split("-")[1];
                    String imageLink = "http://cdn.seasonvar.ru/oblojka/" + serialId + ".jpg";
                    publishProgress(titles.get(i), imageLink, serialId, urls.get(i));
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
			return null;
		}

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            currentItem = new HashMap<>();
            currentItem.put(titleKey, progress[0]);
            currentItem.put(imageKey, progress[1]);
            currentItem.put("idSerial", progress[2]);
            currentItem.put(urlKey, progress[3]);
            // Items are appended without notifying; the grid is notified once per batch in
            // onPostExecute.
            items.add(currentItem);
        }

		@Override
		protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			if (loaderLayout.getVisibility() == View.VISIBLE)
				loaderLayout.setVisibility(View.GONE);
			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();
			// Cleared only after the batch, which lets the next scroll or a refresh start a new
			// load.
			loading = false;
		}
	}

}
