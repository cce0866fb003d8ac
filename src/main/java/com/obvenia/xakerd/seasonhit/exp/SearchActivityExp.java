/*
 * Searches the site for a series name, or opens a given site path, and shows the result links as a
 * grid of covers. SearchTask downloads the page off the UI thread and collects each result's link
 * and title into two parallel lists. PageLoadTask then turns them into grid items five at a time,
 * and scrolling to the end starts the next batch. The loading flag keeps batches from overlapping,
 * and a banner ad, unless ads are disabled, replaces the placeholder text once it loads.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.NetworkHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.TabsInfoActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivityExp extends AppCompatActivity {

	private LightUpdateAdapter lightAdapter;
	private UpdateAdapter adapter;
	/**
	 * titles and urls are filled together by SearchTask, so index i in each is the same result.
	 */
	private ArrayList<String> titles = new ArrayList<>();
	private ArrayList<String> urls = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> items;
	private HashMap<String, Object> currentItem;
	private NetworkHelper pageLoader = new NetworkHelper(this);
	/**
	 * Number of results already turned into grid items.
	 */
	private int offset = 0;
	/**
	 * Starts true so scrolling cannot start a batch before SearchTask has filled the lists;
	 * cleared after each PageLoadTask.
	 */
	private boolean loading = true;
	private String searchUrl;
	private LinearLayout foundLayout;
	private LinearLayout loaderLayout;
	private RelativeLayout notFoundLayout;
	private AdView adView;
	private TextView antiPirateText;
	/**
	 * Written by SearchTask's background step and read in its onPostExecute; null means the page
	 * could not be fetched.
	 */
	String html;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppSettings.lightTheme)
			setTheme(AppSettings.themeResId);
		setContentView(R.layout.activity_search_exp);
		Bundle params = getIntent().getExtras();
		// The "find" extra is required: it titles the bar and, without a "url" extra, becomes the
		// query.
		String findSeries = params.getString("find");

		notFoundLayout = (RelativeLayout) findViewById(R.id.not_found_layout);
		foundLayout = (LinearLayout) findViewById(R.id.found_layout);
		loaderLayout = (LinearLayout) findViewById(R.id.layout_loader);

		antiPirateText = (TextView) findViewById(R.id.antiPirate);
		if (AppSettings.adsDisabled)
			antiPirateText.setVisibility(View.GONE);
		else
			antiPirateText.setVisibility(View.VISIBLE);

		// Gives the placeholder the banner width and height from AppSettings.
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) antiPirateText.getLayoutParams();
		lParams.width = AppSettings.bannerWidth;
		lParams.height = AppSettings.bannerHeight;
		antiPirateText.setLayoutParams(lParams);
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		assert swipeRefreshLayout != null;
		// Pull-to-refresh is turned off on this screen.
		swipeRefreshLayout.setEnabled(false);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		assert toolbar != null;
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		assert actionBar != null;
		Resources r = getResources();
		float dp = r.getDisplayMetrics().density;
		GridView gridView = (GridView) findViewById(R.id.gridView);

		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.search_exp_layout);

		if (AppSettings.lightTheme) {
			antiPirateText.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background_light));
			searchLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
			gridView.setSelector(R.drawable.background_r_light);
		} else {
			antiPirateText.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background));
			searchLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack));
			gridView.setSelector(R.drawable.background_r);
		}

		items = new ArrayList<>();

		currentItem = new HashMap<>();

		if (AppSettings.lightTheme)
			lightAdapter = new LightUpdateAdapter(this, items, R.layout.update_list_item_exp_light, new String[]{}, new int[]{});
		else
			adapter = new UpdateAdapter(this, items, R.layout.update_list_item_exp, new String[]{}, new int[]{});

		gridView.setAdapter(AppSettings.lightTheme ? lightAdapter : adapter);
		gridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last loaded cell is visible, results remain and no batch is
				// running; setting loading first stops repeated scroll callbacks from starting
				// another task.
				if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount
						&& hasMore() && !loading) {
					loading = true;
					new PageLoadTask().execute();
				}
			}
		});

		actionBar.setTitle("Поиск: " + findSeries);

		try {
			if (getIntent().hasExtra("url")) {
				searchUrl = "http://seasonvar.ru/" + URLEncoder
						.encode(params.getString("url"), "UTF-8");
			} else {
				searchUrl = "http://seasonvar.ru/search?q=" + URLEncoder
						.encode(findSeries, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new SearchTask().execute();

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are appended in list order, so a grid position is also an index into urls
				// and titles.
				startActivity(TabsInfoActivity.createIntent(SearchActivityExp.this, urls.get(position), titles.get(position), false));
			}
		});
	}

	private boolean hasMore() {
		// False once every collected result has become an item, which stops scroll paging.
		return offset != urls.size();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad view is assigned only when SearchTask finishes, so lifecycle calls before that
		// are skipped.
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	class PageLoadTask extends AsyncTask<Void, String, Void> {
		@Override
		protected void onProgressUpdate(String... values) {
			addItem(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Example: 12 results with offset 10 give batchEnd 12, so the last batch has two
			// items.
			int batchEnd = urls.size() > offset + 5 ? offset + 5 : urls.size();
			String idSerial;
			for (int i = offset; i < batchEnd; i++, offset++) {
				// The cover image id is the second dash-separated part of the result link.
				idSerial = urls.get(i).split("-")[1];
				publishProgress(titles.get(i), "http://cdn.seasonvar.ru/oblojka/" + idSerial + ".jpg", idSerial);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			loading = false;
		}

		/**
		 * Each item is added and the grid refreshed one at a time, and the loader hides when the
		 * first one arrives.
		 */
		protected void addItem(String... values) {
			super.onProgressUpdate(values);
			currentItem = new HashMap<>();
			currentItem.put("title", values[0]);
			currentItem.put("image", values[1]);
			currentItem.put("idSerial", values[2]);
			items.add(currentItem);
			if (loaderLayout.getVisibility() == View.VISIBLE){
				loaderLayout.setVisibility(View.GONE);
			}
			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();
		}
	}

	//--------------SEARCH------------//

	private class SearchTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... param) {
			html = pageLoader.fetchText(searchUrl);
			// nothing was loaded, onPostExecute reports the missing connection
			if (html == null)
				return null;
			Document doc = null;
			Element divElement, aElement;
			Elements divElements;

			doc = Jsoup.parse(html);
			// In each result block, the first link gives the URL, made absolute with the site
			// prefix, and its text gives the title.
			divElements = doc.select("div.pgs-search-info");
			for (int i = 0; i < divElements.size(); i++) {
				divElement = divElements.get(i);
				aElement = divElement.select("a[href]").first();
				urls.add("http://seasonvar.ru" + aElement.attr("href"));
				titles.add(aElement.text());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);

			if (AppSettings.lightTheme)
				lightAdapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();

			// The listener below is attached even when ads are disabled; only the load request is
			// skipped.
			adView = (AdView) findViewById(R.id.ad_view);
			// Request for Ads
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			// Load ads into Banner Ads
			if (!AppSettings.adsDisabled)
				adView.loadAd(adRequest);

			// Ad Listener
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// A loaded banner replaces the placeholder text, but only while the banner is
					// still hidden.
					if (adView != null) {
						if (adView.getVisibility() == View.GONE) {
							adView.setVisibility(View.VISIBLE);
							antiPirateText.setVisibility(View.GONE);
						}
					}
				}
			});

			// An empty result, which includes a failed download, swaps the grid layout for the
			// not-found layout.
			if (titles.size() == 0){
				foundLayout.setVisibility(View.GONE);
				notFoundLayout.setVisibility(View.VISIBLE);
			}

			// The first batch starts here, so PageLoadTask's onPostExecute is what first clears
			// loading.
			if (html == null)
				Toast.makeText(getApplicationContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
			else
				new PageLoadTask().execute();
		}
	}
}
