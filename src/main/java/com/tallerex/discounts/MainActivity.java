package com.tallerex.discounts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallerex.discounts.base.DataCategory;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.DataNews;
import com.tallerex.discounts.base.SortNewsByDateDesc;
import com.tallerex.discounts.base.DataSpinerPair;
import com.tallerex.discounts.dialogs.CallBackConfirm;
import com.tallerex.discounts.dialogs.CallBackFilter;
import com.tallerex.discounts.dialogs.DialogCookies;
import com.tallerex.discounts.dialogs.DialogError;
import com.tallerex.discounts.dialogs.DialogFilter;
import com.tallerex.discounts.dialogs.DialogRating;
import com.tallerex.discounts.dialogs.DialogSelectCountry;
import com.tallerex.discounts.dialogs.DialogSharing2;
import com.tallerex.discounts.interfaces.OnLastPositionListener;
import com.tallerex.discounts.service.AlarmReceiver;
import com.tallerex.discounts.utils.PostEventToServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen: the country, then the tabs, the first of which is the discount list of the
 * shops in use.
 */
public class MainActivity extends Activity {

	private App app;
	private TabHost tabHost;
	private TextView tv_country;
	private AdapterDiscounts adapterDiscounts;
	/**
	 * The query of the discount list now shown; its page is the last page loaded.
	 */
	private JSONObject discountParams = new JSONObject();
	private GetDiscountsTask getDiscountsTask;
	/**
	 * False once a page came back with fewer than 30 discounts.
	 */
	private boolean isMoreDiscounts = true;
	private EditText ed_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplicationContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Measured before any adapter is made, as MapActivity does: the shorter side is the width.
		if (app.screenWidth == 0) {
			Point sizeScreen = new Point();
			getWindowManager().getDefaultDisplay().getSize(sizeScreen);
			app.screenWidth = Math.min(sizeScreen.x, sizeScreen.y);
			app.screenHeight = Math.max(sizeScreen.x, sizeScreen.y);
		}

		// Until the user chooses, the country is the device's.
		if (app.selectedCountry.isEmpty())
			app.selectedCountry = Locale.getDefault().getCountry();

		tv_country = (TextView) findViewById(R.id.tv_country);
		tv_country.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectCountry();
			}
		});
		showCountry();

		adapterDiscounts = new AdapterDiscounts(this, new ArrayList<DataDiscount>(), new OnLastPositionListener() {
			@Override
			public void onGetLast() {
				loadNextDiscounts();
			}
		});
		ListView lv_discounts = (ListView) findViewById(R.id.lv_discounts);
		lv_discounts.setAdapter(adapterDiscounts);
		lv_discounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDiscount(position);
			}
		});

		initDiscountControls();
		initFavoritesAndNews();
		initTabs();

		app.overrideFonts(findViewById(R.id.LinearLayout1));

		new LoadCountryTask().execute();
		initStartActions(savedInstanceState);
	}

	/**
	 * Days after the last start that the reminder (AlarmReceiver) fires.
	 */
	static final int REMINDER_AFTER_DAYS = 3;
	/**
	 * Days after the first start (App.firstStartTime) that the rate prompt waits.
	 */
	static final int RATE_AFTER_DAYS = 5;

	/**
	 * The share-app control, the reminder, the rate prompt (until the app is rated) and the action
	 * of the intent that started the screen (not again when it is recreated).
	 */
	private void initStartActions(Bundle savedInstanceState) {
		findViewById(R.id.tv_share_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogSharing2(MainActivity.this);
			}
		});
		scheduleReminder();
		if (!app.isRate && System.currentTimeMillis() - app.firstStartTime > RATE_AFTER_DAYS * AlarmManager.INTERVAL_DAY)
			new DialogRating(this);
		if (savedInstanceState == null)
			openFromAction(getIntent());
	}

	/**
	 * Sets the reminder; the same PendingIntent replaces the alarm of the start before.
	 */
	private void scheduleReminder() {
		PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC,
				System.currentTimeMillis() + REMINDER_AFTER_DAYS * AlarmManager.INTERVAL_DAY, reminder);
	}

	/**
	 * Push and shop-shortcut intents (FLAG_ACTIVITY_SINGLE_TOP) reach a running screen here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openFromAction(intent);
	}

	/**
	 * An action that is a JSON text {"type":..,"id":..} (a push or a shop shortcut) opens what it
	 * names: type 1 that shop's discounts, type 2 that discount. Any other action opens nothing.
	 */
	private void openFromAction(Intent intent) {
		try {
			JSONObject arg = new JSONObject(intent.getAction());
			if (arg.getInt("type") == 1)
				showShopDiscounts(arg.getInt("id"));
			else if (arg.getInt("type") == 2)
				new OpenPushDiscountTask().execute(arg.getInt("id"));
		} catch (Exception e) {
		}
	}

	private void initTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		addTab("discounts", R.string.tab_discounts, R.id.ll_discounts);
		addTab("favorites", R.string.tab_favorites, R.id.ll_favorites);
		addTab("news", R.string.tab_news, R.id.lv_news);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				app.LastTabIndex = tabHost.getCurrentTab();
				app.write_preferences();
				if (tabId.equals("favorites"))
					showFavorites();
				else if (tabId.equals("news"))
					new GetNewsTask().execute();
			}
		});

		// The tab of the last visit; an index the screen no longer has leaves the first tab.
		tabHost.setCurrentTab(app.LastTabIndex);
	}

	private void addTab(String tag, int titleId, int contentId) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(getString(titleId));
		tabSpec.setContent(contentId);
		tabHost.addTab(tabSpec);
	}

	private void showCountry() {
		tv_country.setText(app.getCountryName(app.selectedCountry));
	}

	/**
	 * The chosen country is saved and its shops, categories and discounts are loaded.
	 */
	private void showSelectCountry() {
		new DialogSelectCountry(this, app.mDBConnector.Countries.getList(app.selectedCountry), new CallBackConfirm() {
			@Override
			public void onConfirm(boolean OK) {
				app.write_preferences();
				showCountry();
				new LoadCountryTask().execute();
			}
		});
	}

	/**
	 * Opens DiscountActivity over a copy of the list, so pages it loads don't reach this list.
	 */
	private void openDiscount(int position) {
		app.detailList = new ArrayList<DataDiscount>(adapterDiscounts.getList());

		Intent intent = new Intent(this, DiscountActivity.class);
		intent.putExtra("discount_index", position);
		intent.putExtra("lastParametrsGetDiscountNew", discountParams.toString());
		startActivity(intent);
	}

	/**
	 * Shows the discounts of one shop (the query's shop) on the discounts tab.
	 */
	void showShopDiscounts(int shopId) {
		try {
			discountParams.put("shop", shopId);
		} catch (JSONException e) {
		}
		discountParams.remove("category");
		discountParams.remove("search");
		ed_search.setText("");

		((TextView) findViewById(R.id.tv_shop)).setText(app.mDBConnector.Shops.getName(shopId));
		ArrayList<DataSpinerPair> categories = app.mDBConnector.Shops.getCatlist(shopId);
		Spinner sp_categories = (Spinner) findViewById(R.id.sp_categories);
		sp_categories.setAdapter(new AdapterSpinnerFilter(this, categories));
		sp_categories.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.ll_shop).setVisibility(View.VISIBLE);

		tabHost.setCurrentTabByTag("discounts");
		reloadDiscounts();
	}

	/**
	 * The search, filter and style controls of the discount list, and the shop bar with its
	 * category spinner.
	 */
	private void initDiscountControls() {
		ed_search = (EditText) findViewById(R.id.ed_search);
		ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchDiscounts();
				return true;
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDiscounts();
			}
		});

		findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogFilter(MainActivity.this, new CallBackFilter() {
					@Override
					public void onConfirm(boolean OK, JSONObject filter) {
						// DialogFilter has set app.discountOrderBy; the price bounds left empty are dropped.
						discountParams.remove("price_min");
						discountParams.remove("price_max");
						try {
							if (filter.has("price_min"))
								discountParams.put("price_min", filter.getString("price_min"));
							if (filter.has("price_max"))
								discountParams.put("price_max", filter.getString("price_max"));
						} catch (JSONException e) {
						}
						app.isClikedOnFilter = true;
						app.write_preferences();
						reloadDiscounts();
					}
				}, discountParams);
			}
		});

		findViewById(R.id.btn_style).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.discoutStyle = 1 - app.discoutStyle;
				adapterDiscounts.notifyDataSetChanged();
			}
		});

		((Spinner) findViewById(R.id.sp_categories)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int category = ((DataSpinerPair) parent.getAdapter().getItem(position)).id;
				// The spinner reports its first entry when shown: the list already shows it.
				if (category == discountParams.optInt("category", -1))
					return;
				try {
					discountParams.put("category", category == -1 ? null : (Object) category);
				} catch (JSONException e) {
				}
				reloadDiscounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.tv_all_shops).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discountParams.remove("shop");
				discountParams.remove("category");
				discountParams.remove("only_new");
				findViewById(R.id.ll_shop).setVisibility(View.GONE);
				reloadDiscounts();
			}
		});
	}

	/**
	 * Sends the search field's words as the query's search; an empty field drops it.
	 */
	private void searchDiscounts() {
		String words = ed_search.getText().toString().trim();
		try {
			discountParams.put("search", words.isEmpty() ? null : words);
		} catch (JSONException e) {
		}
		reloadDiscounts();
	}

	/**
	 * Ids of the categories in use, e.g. "3,7", or null while none of the country's are stored.
	 */
	private String getCategoriesIds() {
		ArrayList<DataCategory> categories = app.mDBConnector.Categories.getList(app.selectedCountry, 0);
		if (categories.isEmpty())
			return null;

		ArrayList<String> ids = new ArrayList<String>();
		for (DataCategory category : categories) {
			if (category.isUse)
				ids.add("" + category.id);
		}
		return TextUtils.join(",", ids);
	}

	/**
	 * Loads page 0 of the discount query for the shops and categories in use, in the order chosen.
	 */
	private void reloadDiscounts() {
		try {
			discountParams.put("country", app.selectedCountry);
			discountParams.put("shops", app.mDBConnector.Shops.getShopsIds(app.selectedCountry));
			// A null value drops the key: with no categories stored, none are filtered.
			discountParams.put("categories", getCategoriesIds());
			discountParams.put("order", app.discountOrderBy);
			discountParams.put("page", 0);
		} catch (JSONException e) {
		}

		if (getDiscountsTask != null)
			getDiscountsTask.cancel(false);
		isMoreDiscounts = true;
		getDiscountsTask = new GetDiscountsTask();
		getDiscountsTask.execute(discountParams.toString());
	}

	/**
	 * Loads the next page of the same query, unless one is loading or the last page came.
	 */
	private void loadNextDiscounts() {
		if (!isMoreDiscounts || getDiscountsTask.getStatus() != AsyncTask.Status.FINISHED)
			return;
		try {
			discountParams.put("page", discountParams.getInt("page") + 1);
		} catch (JSONException e) {
		}
		getDiscountsTask = new GetDiscountsTask();
		getDiscountsTask.execute(discountParams.toString());
	}

	/**
	 * Loads the countries, then the shops and categories of the selected country into the database.
	 * On the first run it then asks for the country and shows the cookies notice. The discounts
	 * follow in every case.
	 */
	private class LoadCountryTask extends AsyncTask<Void, Void, Integer> {
		final int ERROR = 10;
		final int ALL_OK = 1;

		@Override
		protected Integer doInBackground(Void... params) {
			String country = app.selectedCountry;
			try {
				JSONArray countries = new JSONArray(ApiWork.getUrl2("countries", "POST", "{}"));
				for (int i = 0; i < countries.length(); i++) {
					JSONObject c = countries.getJSONObject(i);
					app.mDBConnector.Countries.insert(c.getString("code"), c.getString("name"));
				}

				JSONObject json = new JSONObject();
				json.put("country", country);

				// Shops the server no longer lists keep discounts 0 and drop out of the lists.
				JSONArray shops = new JSONArray(ApiWork.getUrl2("shops", "POST", json.toString()));
				app.mDBConnector.Shops.setDiscountsZero(country);
				for (int i = 0; i < shops.length(); i++) {
					JSONObject s = shops.getJSONObject(i);
					app.mDBConnector.Shops.insert(s.getInt("id"), s.getString("name"), s.getString("logo"), s.getString("country"),
							s.getString("currency"), s.getInt("discounts"), s.getInt("rating"), s.getInt("isMap") > 0,
							s.getString("categories"), s.getInt("reviews"), s.getInt("group_id"));
				}

				JSONArray categories = new JSONArray(ApiWork.getUrl2("categories", "POST", json.toString()));
				app.mDBConnector.Categories.setVisibleAll(country, false);
				for (int i = 0; i < categories.length(); i++) {
					JSONObject c = categories.getJSONObject(i);
					app.mDBConnector.Categories.insert(c.getInt("id"), c.getString("name"), country, c.getInt("parentID"), c.getInt("discounts"));
				}
				return ALL_OK;
			} catch (Exception e) {
				e.printStackTrace();
				return ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == ERROR)
				new DialogError(MainActivity.this, getString(R.string.error), getString(R.string.error_host_problem));

			if (app.isFirstRun) {
				app.isFirstRun = false;
				app.write_preferences();
				showSelectCountry();
				new DialogCookies(MainActivity.this);
			}

			reloadDiscounts();
		}
	}

	/**
	 * Loads the discount a push names (the query's id) and opens it in DiscountActivity; the push
	 * event is posted. A discount the server no longer has opens nothing.
	 */
	private class OpenPushDiscountTask extends AsyncTask<Integer, Void, ArrayList<DataDiscount>> {
		private final JSONObject params = new JSONObject();

		@Override
		protected ArrayList<DataDiscount> doInBackground(Integer... ids) {
			try {
				params.put("country", app.selectedCountry).put("id", ids[0]).put("page", 0);
				return DiscountActivity.LocalDiscountTask.readDiscounts(app, new JSONArray(ApiWork.getUrl2("actions", "PUT", params.toString())));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DataDiscount> list) {
			if (list == null || list.isEmpty())
				return;
			new PostEventToServer(MainActivity.this).setActionPush(list.get(0).shop_id, list.get(0).id).send();
			app.detailList = list;
			Intent intent = new Intent(MainActivity.this, DiscountActivity.class);
			intent.putExtra("discount_index", 0);
			intent.putExtra("lastParametrsGetDiscountNew", params.toString());
			startActivity(intent);
		}
	}

	/**
	 * Loads one page of discounts (the query given): page 0 replaces the list, a later page is
	 * added to its end. The search words are highlighted.
	 */
	private class GetDiscountsTask extends AsyncTask<String, Void, ArrayList<DataDiscount>> {
		private int page;
		private String search;

		@Override
		protected ArrayList<DataDiscount> doInBackground(String... params) {
			try {
				JSONObject query = new JSONObject(params[0]);
				page = query.getInt("page");
				search = query.optString("search");
				return DiscountActivity.LocalDiscountTask.readDiscounts(app, new JSONArray(ApiWork.getUrl2("actions", "PUT", params[0])));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DataDiscount> list) {
			if (list == null) {
				new DialogError(MainActivity.this, getString(R.string.error), getString(R.string.error_host_problem));
				// A failed page is asked for again when the list next nears its end.
				if (page > 0) {
					try {
						discountParams.put("page", page - 1);
					} catch (JSONException e) {
					}
				}
				return;
			}
			isMoreDiscounts = list.size() >= 30;
			if (page == 0) {
				adapterDiscounts.updateArrayList(list);
				adapterDiscounts.filterString = search.toLowerCase();
			} else {
				adapterDiscounts.addedArrayList(list);
			}
			adapterDiscounts.notifyDataSetChanged();
		}
	}

	// ---- favourites and news ----

	private AdapterDiscountsFavorites adapterFavorites;
	private EditText ed_search_favorites;
	private AdapterNews adapterNews;

	/**
	 * The favourites tab (the saved list: search, open, delete with a long press) and the news tab (a
	 * news item that names a shop opens its discounts).
	 */
	private void initFavoritesAndNews() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image)
				.cacheInMemory(true)
				.build();

		adapterFavorites = new AdapterDiscountsFavorites(this, options);
		ListView lv_favorites = (ListView) findViewById(R.id.lv_favorites);
		lv_favorites.setAdapter(adapterFavorites);
		lv_favorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A copy: re-reading the favourites clears the adapter's old list. No query: no more pages.
				app.detailList = new ArrayList<DataDiscount>(adapterFavorites.getList());
				Intent intent = new Intent(MainActivity.this, DiscountActivity.class);
				intent.putExtra("discount_index", position);
				startActivity(intent);
			}
		});
		lv_favorites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				adapterFavorites.delete((DataDiscount) adapterFavorites.getItem(position));
				adapterFavorites.writeFavoriteList();
				return true;
			}
		});
		ed_search_favorites = (EditText) findViewById(R.id.ed_search_favorites);
		ed_search_favorites.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapterFavorites.filterDATA(s.toString());
			}
		});

		adapterNews = new AdapterNews(this, options);
		ListView lv_news = (ListView) findViewById(R.id.lv_news);
		lv_news.setAdapter(adapterNews);
		lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int shop = ((DataNews) adapterNews.getItem(position)).shop;
				if (shop > 0)
					showShopDiscounts(shop);
			}
		});
	}

	/**
	 * Favourites may have changed in DiscountActivity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ("favorites".equals(tabHost.getCurrentTabTag()))
			showFavorites();
	}

	/**
	 * Re-reads the favourites (keeping the search) and asks the server which of them still exist:
	 * the others show as expired.
	 */
	private void showFavorites() {
		adapterFavorites.updateArrayList();
		adapterFavorites.filterDATA(ed_search_favorites.getText().toString());
		new IssetTask().execute(adapterFavorites.getIdsString());
	}

	private class IssetTask extends AsyncTask<String, Void, ArrayList<Integer>> {
		@Override
		protected ArrayList<Integer> doInBackground(String... ids) {
			try {
				JSONArray reply = new JSONArray(ApiWork.getUrl2("isset", "POST", new JSONObject().put("ids", ids[0]).toString()));
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < reply.length(); i++)
					list.add(reply.getInt(i));
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> list) {
			if (list != null)
				adapterFavorites.setIssetList(list);
		}
	}

	/**
	 * Loads the news of the country, newest first, and marks those after the last visit's newest;
	 * the marks stay while the tab shows and are gone on the next visit.
	 */
	private class GetNewsTask extends AsyncTask<Void, Void, ArrayList<DataNews>> {
		@Override
		protected ArrayList<DataNews> doInBackground(Void... params) {
			try {
				JSONArray reply = new JSONArray(ApiWork.getUrl2("news", "POST", new JSONObject().put("country", app.selectedCountry).toString()));
				ArrayList<DataNews> list = new ArrayList<DataNews>();
				for (int i = 0; i < reply.length(); i++) {
					JSONObject n = reply.getJSONObject(i);
					list.add(new DataNews(n.getInt("id"), n.getString("title"), n.getInt("type"), n.getInt("shop"), n.getString("date"),
							n.getLong("dateLong"), n.getString("image"), n.getLong("dateLong") > app.lastNewsDateLong, 0));
				}
				Collections.sort(list, new SortNewsByDateDesc());
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DataNews> list) {
			if (list == null) {
				new DialogError(MainActivity.this, getString(R.string.error), getString(R.string.error_host_problem));
				return;
			}
			adapterNews.updateArrayList(list);
			adapterNews.notifyDataSetChanged();
			app.lastNewsDateLong = adapterNews.getlastDate();
			app.write_preferences();
		}
	}
}
