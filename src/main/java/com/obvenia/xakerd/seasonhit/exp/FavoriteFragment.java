/*
 * Shows the user's saved series in a grid, pairing each locally stored favorite with the latest
 * update message the site reports for it. A sync task downloads the site's marked list and writes
 * each matched message into the local "favorite" table. It then rereads the table into four
 * parallel lists (urls, titles, stored messages, new messages) and starts an items task that turns
 * those lists into grid rows in batches, starting from the end. The refreshing flag keeps sync,
 * paging and pull-to-refresh from overlapping, and the static favoritesChanged flag makes onResume
 * rebuild everything.
 */
package com.obvenia.xakerd.seasonhit.exp;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.TabsInfoActivity;
import com.obvenia.xakerd.seasonhit.utils.HttpClient;
import com.obvenia.xakerd.seasonhit.utils.RefreshCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshCallback {

	private SwipeRefreshLayout refreshLayout;
	/**
	 * urls, titles, messages and newMessages are parallel: index i in each describes the same
	 * table row, in the order of the "number" column.
	 */
	private ArrayList<String> urls;
	private ArrayList<String> newMessages;
	private ArrayList<String> messages;
	private ArrayList<String> titles;
	private ArrayList<HashMap<String, Object>> items;
	private HashMap<String, Object> currentItem;
	/**
	 * Reused for every row update in loadFavorites, so it is cleared before each row is written.
	 */
	private ContentValues values;
	private SQLiteDatabase database;
	private HttpClient httpClient;
	private UpdateAdapter adapter;
	private LightUpdateAdapter lightAdapter;
	/**
	 * How many entries of titles have already become grid items, counted from the end of the list;
	 * hasMore compares it with titles.size().
	 */
	private int loadedCount;
	/**
	 * True while a sync or items task runs; it is cleared by FavoriteItemsTask.onPostExecute or by
	 * the offline branches, and scroll paging and onRefresh both check it first.
	 */
	private boolean refreshing;
	/**
	 * Set once a sync has finished; until then clicks write nothing back and addItem never moves
	 * an item to the top.
	 */
	private boolean marked;
	private LinearLayout loaderLayout;
	private String colorTag;

	/**
	 * Keys of each grid item map; MESSAGE holds the site's latest message and MESSAGE_DB the
	 * message stored in the table when the item was built.
	 */
	private final String URL = "url";
	private final String TITLE = "title";
	private final String MESSAGE = "message";
	private final String ID_SERIAL = "idSerial";
	private final String MESSAGE_DB = "messageDb";

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list when a click here, or any other code, has set
		// AppSettings.favoritesChanged.
		updateFavorites();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.update_info_exp, container, false);
		// Blocks scroll paging until the sync started below, or the offline branch, clears it.
		refreshing = true;

		urls = new ArrayList<>();
		titles = new ArrayList<>();
		messages = new ArrayList<>();
		newMessages = new ArrayList<>();

		loadedCount = 0;
		marked = false;
		// Reset so the onResume that follows creation does not start a second refresh on top of
		// the sync started here.
		AppSettings.favoritesChanged = false;

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.colorOrangePrimary);

		loaderLayout = (LinearLayout) view.findViewById(R.id.layout_loader);

		GridView gridView = (GridView) view.findViewById(R.id.gridView);

		if (AppSettings.lightTheme) {
			gridView.setSelector(R.drawable.background_r_light);
		} else {
			gridView.setSelector(R.drawable.background_r);
		}

		items = new ArrayList<>();

		currentItem = new HashMap<>();

		if (AppSettings.lightTheme)
			lightAdapter = new LightUpdateAdapter(getContext(), items, R.layout.update_list_item_exp_light, new String[]{}, new int[]{});
		else
			adapter = new UpdateAdapter(getContext(), items, R.layout.update_list_item_exp, new String[]{}, new int[]{});

		gridView.setAdapter(AppSettings.lightTheme ? lightAdapter : adapter);
		gridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last loaded row is visible, titles remain to be shown and no task
				// is running; setting refreshing first keeps repeated scroll callbacks from
				// starting a second task.
				if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount
						&& hasMore() && !refreshing) {
					refreshing = true;
					new FavoriteItemsTask().execute();
				}
			}
		});

		values = new ContentValues();

		// Wrapped around each new message appended to a title, so the title text carries a font
		// tag whose colour depends on the theme.
		colorTag = AppSettings.lightTheme ? "<font color=\"#ffffff\">" : "<font color=\"#FF9800\">";

		httpClient = new HttpClient(sharedPreferences);
		if (isOnline()) {
			new FavoriteSyncTask().execute();
		} else {
			refreshing = false;
			showNoNetwork();
		}

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening a series counts as reading its update: a site message that differs from
				// the stored one is written to the row with this idSerial and into the item.
				// favoritesChanged then makes the next onResume rebuild the list.
				if (AppSettings.loadAllUpdates && marked)
					if (!items.get(position).get(MESSAGE).toString().equals(items.get(position).get(MESSAGE_DB).toString())) {
						ContentValues values = new ContentValues();
						values.put("message", items.get(position).get(MESSAGE).toString());
						database.update("favorite", values, "idSerial = ?",
								new String[]{items.get(position).get(ID_SERIAL).toString()});
						items.get(position).put(MESSAGE_DB, items.get(position).get(MESSAGE).toString());
						AppSettings.favoritesChanged = true;
					}
				getActivity().startActivity(TabsInfoActivity.createIntent(getContext(),
						items.get(position).get(URL).toString(),
						items.get(position).get(TITLE).toString(),
						true));
			}
		});

		return view;
	}

	@Override
	public void onRefresh() {
		// While a task runs, a refresh only stops the spinner; otherwise all lists and loadedCount
		// are reset so the next items task starts from the end of freshly loaded lists.
		if (!refreshing) {
			Log.i("FavoriteFragmentExp->", "onRefresh " + this);
			marked = false;

			refreshing = true;
			loadedCount = 0;
			newMessages.clear();
			items.clear();
			titles.clear();
			messages.clear();
			urls.clear();

			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();

			if (isOnline()) {
				new FavoriteSyncTask().execute();
			} else {
				refreshing = false;
				refreshLayout.setRefreshing(false);
				showNoNetwork();
			}
		} else {
			if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Returns true only when every table row matched a server entry one to one; an exception or an
	 * empty table returns false. New messages are appended to newMessages, so it must be empty
	 * before the call.
	 */
	private boolean loadFavorites() {
		String response;
		JSONArray array;
		JSONObject object;
		Cursor cursor;
		int messageCount, favoriteCount;
		boolean isEqual;

		try {
			httpClient.configureClient(false);
			response = null;
			// Retries the download until fetch returns non-null, with no limit or delay.
			while (response == null) {
				response = httpClient.fetch( "http://seasonvar.ru/mark.json");
			}
			ArrayList<String> serialIds = new ArrayList<>();
			Log.i("FavoriteFragmentExp->", "findMessage MyData isNull = " + TextUtils.isEmpty(response));

			// Reads data.wantToSee; newMessages and serialIds keep the server order, index for
			// index.
			object = new JSONObject(response).getJSONObject("data");
			if (object.has("wantToSee")) {
				array = object.getJSONArray("wantToSee");
				for (int i = 0; i < array.length(); i++) {
					object = array.getJSONObject(i);
					newMessages.add(object.getString("message"));
					serialIds.add(object.getString("seasonId"));
				}
			}

			cursor = database.query("favorite", null, null, null,
					null, null, null);

			if (cursor.moveToFirst()) {

				int idColIndex = cursor.getColumnIndex("_id");
				int idSerialColIndex = cursor.getColumnIndex("idSerial");
				messageCount = 0;
				favoriteCount = newMessages.size();
				isEqual = false;

				// Merges the table rows, in stored order, against the server list with one
				// pointer: a row whose idSerial equals the next server seasonId takes that message
				// and advances the pointer, and any other row gets an empty newMessage. Example:
				// server ids 12, 40 and rows 12, 33, 40 give row 12 the first message, row 33 ""
				// and row 40 the second.
				do {
					values.clear();
					if (messageCount < favoriteCount) {
						if (cursor.getString(idSerialColIndex).
								equals(serialIds.get(messageCount)))
							values.put("newMessage", newMessages.get(messageCount++));
						else
							values.put("newMessage", "");
					} else {
						values.put("newMessage", "");
					}
					database.update("favorite", values, "_id = "
							+ cursor.getInt(idColIndex), null);

				} while (cursor.moveToNext());
				// In that example messageCount is 2 and equals the server count, but the table has
				// 3 rows, so the result stays false.
				if (favoriteCount == cursor.getCount() && favoriteCount == messageCount) {
					isEqual = true;
				}
				cursor.close();

				// Re-reads the table sorted by "number"; null columns become "" so the lists never
				// hold null.
				cursor = database.query("favorite", null, null, null,
						null, null, "number");

				if (cursor.moveToFirst()) {
					int nameColIndex = cursor.getColumnIndex("name");
					int messageColIndex = cursor.getColumnIndex("message");
					int newMessageColIndex = cursor.getColumnIndex("newMessage");
					int urlSerialColIndex = cursor.getColumnIndex("urlSerial");
					// The server-ordered messages read above are replaced by the table's own
					// newMessage column, keeping all four lists aligned.
					newMessages.clear();
					messages.clear();

					urls.clear();
					titles.clear();
					do {
						urls.add(cursor.getString(urlSerialColIndex));
						titles.add(cursor.getString(nameColIndex));
						if (cursor.getString(messageColIndex) != null)
							messages.add(cursor.getString(messageColIndex));
						else
							messages.add("");

						if (cursor.getString(newMessageColIndex) != null)
							newMessages.add(cursor.getString(newMessageColIndex));
						else
							newMessages.add("");
					} while (cursor.moveToNext());
				}
				cursor.close();
				return isEqual;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void updateFavorites() {
		// The flag is cleared before refreshing; the spinner is shown here because onRefresh is
		// called directly rather than by a swipe.
		if (AppSettings.favoritesChanged) {
			Log.i("FavoriteFragmentExp->", "updateFavorite");
			AppSettings.favoritesChanged = false;
			if (refreshLayout != null)
				refreshLayout.setRefreshing(true);
			this.onRefresh();
		}
	}

	/**
	 * Runs loadFavorites off the UI thread and appends each non-empty new message to its title.
	 * When the table and the site's list do not match one to one, it first marks every local
	 * favorite on the site and loads again.
	 */
	private class FavoriteSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... none) {
			HitDatabaseHelper dbHelper = new HitDatabaseHelper(getContext());
			// Kept in the field because the click handler writes through it later.
			database = dbHelper.getReadableDatabase();

			if (loadFavorites()) {
				marked = true;
				for (int i = 0; i < titles.size(); i++) {
					if (!TextUtils.isEmpty(newMessages.get(i))) {
						titles.set(i, titles.get(i) + ", " + colorTag + newMessages.get(i)
										+ "</font>");
					}
				}
			}
			else {
				Cursor cursor = database.query("favorite", null, null, null,
						null, null, null);
				int urlSerialColIndex = cursor.getColumnIndex("urlSerial");
				httpClient.configureClient(true);
				if (cursor.moveToFirst()) {
					do {
						try {
							// Marks the series as wanted on the site, using the second
							// dash-separated part of urlSerial as the id; the post repeats until
							// it returns non-null, and an IOException moves on to the next row.
							while (httpClient.postForm("http://seasonvar.ru/jsonMark.php",
									"wanttosee;id", "true;" + cursor.getString(urlSerialColIndex).split("-")[1]) == null) {
								Log.i("FavoriteFragmentExp->", "FilterData Null");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				// Cleared because loadFavorites appends to it.
				newMessages.clear();
				loadFavorites();
				// a failed second load leaves the first one's titles: they show with no new message
				while (newMessages.size() < titles.size()) newMessages.add("");
				marked = true;
				for (int i = 0; i < titles.size(); i++) {
					if (!TextUtils.isEmpty(newMessages.get(i))) {
						titles.set(i, titles.get(i) + ", " + colorTag + newMessages.get(i)
								+ "</font>");
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void none) {
			super.onPostExecute(none);
			refreshLayout.setRefreshing(false);
			// The first batch of grid items starts only after sync, so the lists are complete when
			// it reads them.
			new FavoriteItemsTask().execute();
		}
	}

	/**
	 * Turns titles into grid items from the end of the lists toward the start, so the highest
	 * "number" comes first. Each run adds up to five, or all remaining when
	 * AppSettings.loadAllUpdates is set.
	 */
	private class FavoriteItemsTask extends AsyncTask<Void, String, Void> {

		String IMAGE = "image";

		@Override
		protected void onProgressUpdate(String... values) {
			addItem(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String idSerial;
			// Example with 12 titles: loadedCount 0 gives i from 11 down to 7, then 6 down to 2,
			// then firstImage clamps to 0 and i runs from 1 to 0, leaving loadedCount at 12 so
			// hasMore turns false.
			int firstImage = titles.size() - loadedCount - 5 > 0 ? titles.size() - loadedCount - 5 : 0;
			int firstPostImage = AppSettings.loadAllUpdates ? 0 : firstImage;
			int i = titles.size() - loadedCount - 1;
			for (; i >= firstPostImage; loadedCount++, i--) {
				idSerial = urls.get(i).split("-")[1];
				// Values travel as strings to the UI thread; the last one is the list index, so
				// addItem can compare both messages.
				publishProgress(titles.get(i), "http://cdn.seasonvar.ru/oblojka/" + idSerial + ".jpg",
						idSerial, urls.get(i), newMessages.get(i), messages.get(i), String.valueOf(i));
			}
			return null;
		}

		/**
		 * Runs on the UI thread through onProgressUpdate; the adapter is notified only once per
		 * batch, in onPostExecute.
		 */
		protected void addItem(String... values) {
			super.onProgressUpdate(values);
			currentItem = new HashMap<>();
			currentItem.put(TITLE, values[0]);
			currentItem.put(IMAGE, values[1]);
			currentItem.put(ID_SERIAL, values[2]);
			currentItem.put(URL, values[3]);
			currentItem.put(MESSAGE, values[4]);
			currentItem.put(MESSAGE_DB, values[5]);
			int pos = Integer.parseInt(values[6]);


			// With loadAllUpdates on, a series whose stored message is non-empty and differs from
			// the site's goes to the top; all others keep arrival order.
			if (AppSettings.loadAllUpdates && marked &&
					!messages.get(pos).equals(newMessages.get(pos)) &&
					!messages.get(pos).equals("")) {
				items.add(0, currentItem);
			} else
				items.add(currentItem);

		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (loaderLayout.getVisibility() == View.VISIBLE){
				loaderLayout.setVisibility(View.GONE);
			}

			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();

			// Reopens scroll paging and onRefresh.
			refreshing = false;
		}
	}

	private boolean hasMore() {
		return loadedCount != titles.size();
	}

	/**
	 * Counts the device as online whenever an active network is reported.
	 */
	private boolean isOnline() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	private void showNoNetwork() {
		Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
	}

}
