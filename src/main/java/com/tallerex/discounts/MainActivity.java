package com.tallerex.discounts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallerex.discounts.base.DataCategory;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.DataDiscountIntenet;
import com.tallerex.discounts.base.DataInternetShop;
import com.tallerex.discounts.base.DataNews;
import com.tallerex.discounts.base.DataNotifications;
import com.tallerex.discounts.base.DataShops;
import com.tallerex.discounts.base.SortNewsByDateDesc;
import com.tallerex.discounts.base.DataSpinerPair;
import com.tallerex.discounts.dialogs.CallBackConfirm;
import com.tallerex.discounts.dialogs.CallBackFilter;
import com.tallerex.discounts.dialogs.CallBackSelectShop;
import com.tallerex.discounts.dialogs.DialogAddNotif;
import com.tallerex.discounts.dialogs.DialogAddShop;
import com.tallerex.discounts.dialogs.DialogCookies;
import com.tallerex.discounts.dialogs.DialogError;
import com.tallerex.discounts.dialogs.DialogFilter;
import com.tallerex.discounts.dialogs.DialogRating;
import com.tallerex.discounts.dialogs.DialogSelectCountry;
import com.tallerex.discounts.dialogs.DialogSelectRegion;
import com.tallerex.discounts.dialogs.DialogSharing2;
import com.tallerex.discounts.interfaces.OnLastPositionListener;
import com.tallerex.discounts.interfaces.OnMenuClickListener;
import com.tallerex.discounts.map.MapActivity;
import com.tallerex.discounts.service.AlarmReceiver;
import com.tallerex.discounts.utils.PostEventToServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
		initShopTabs();
		initFavoritesAndNews();
		initNotifications();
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
			if (arg.getInt("type") == 1) {
				showShopDiscounts(arg.getInt("id"));
				// A push's args name its picture; a shop shortcut's don't.
				if (arg.has("img"))
					new PostEventToServer(this).setActionPush(arg.getInt("id"), 0).send();
			} else if (arg.getInt("type") == 2)
				new OpenPushDiscountTask().execute(arg.getInt("id"));
		} catch (Exception e) {
		}
	}

	private void initTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		addTab("discounts", R.string.tab_discounts, R.id.ll_discounts);
		addTab("shops", R.string.tab_shops, R.id.ll_shops);
		addTab("categories", R.string.tab_categories, R.id.lv_categories);
		addTab("signups", R.string.tab_signups, R.id.ll_signups);
		addTab("favorites", R.string.tab_favorites, R.id.ll_favorites);
		addTab("news", R.string.tab_news, R.id.lv_news);
		addTab("notifications", R.string.tab_notifications, R.id.ll_notifications);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				app.LastTabIndex = tabHost.getCurrentTab();
				app.write_preferences();
				refreshShopTabs(tabId);
				if (tabId.equals("favorites"))
					showFavorites();
				else if (tabId.equals("news"))
					new GetNewsTask().execute();
				else if (tabId.equals("notifications")) {
					showNotificationList();
					checkNotifications();
				}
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

	private void showHostError() {
		new DialogError(this, getString(R.string.error), getString(R.string.error_host_problem));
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
				leaveShop();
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
		showShopDiscounts(shopId, false);
	}

	/**
	 * Shows one shop's discounts, only its new ones (the query's only_new) when onlyNew.
	 */
	void showShopDiscounts(int shopId, boolean onlyNew) {
		try {
			discountParams.put("shop", shopId);
			discountParams.put("only_new", onlyNew ? 1 : null);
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
				leaveShop();
				reloadDiscounts();
			}
		});
	}

	/**
	 * Leaves one shop's discounts (the shop bar) for those of all the shops in use.
	 */
	private void leaveShop() {
		discountParams.remove("shop");
		discountParams.remove("category");
		discountParams.remove("only_new");
		findViewById(R.id.ll_shop).setVisibility(View.GONE);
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
			JSONObject next = new JSONObject(discountParams.toString());
			next.put("page", discountParams.getInt("page") + 1);
			getDiscountsTask = new GetDiscountsTask();
			getDiscountsTask.execute(next.toString());
		} catch (JSONException e) {
		}
	}

	// ---- keyword notifications and their results (internet ones with a merchant spinner) ----

	private ArrayList<DataNotifications> notifications = new ArrayList<DataNotifications>();
	private AdapterDiscountsInternet adapterInternet;
	/**
	 * All the stored results of the internet notification shown; the merchant spinner narrows them.
	 */
	private ArrayList<DataDiscountIntenet> internetResults = new ArrayList<DataDiscountIntenet>();

	/**
	 * A saved notification is listed at once and checked.
	 */
	private final CallBackConfirm notificationSaved = new CallBackConfirm() {
		@Override
		public void onConfirm(boolean OK) {
			refreshNotifications();
			checkNotifications();
		}
	};

	/**
	 * The search row's notify control, the notifications list (a row opens its results, a long press
	 * edits or deletes it) and the internet results with their merchant spinner.
	 */
	private void initNotifications() {
		findViewById(R.id.tv_notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogAddNotif(MainActivity.this, notificationSaved).setKeybord(ed_search.getText().toString().trim());
			}
		});

		ListView lv_notifications = (ListView) findViewById(R.id.lv_notifications);
		lv_notifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNotificationResults(notifications.get(position));
			}
		});
		lv_notifications.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final DataNotifications notification = notifications.get(position);
				String[] actions = {getString(R.string.notif_edit), getString(R.string.notif_delete)};
				new AlertDialog.Builder(MainActivity.this).setTitle(notification.keywords).setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new DialogAddNotif(MainActivity.this, notificationSaved).setNotification(notification);
						} else {
							app.mDBConnector.Notification.delete("" + notification.id);
							refreshNotifications();
						}
					}
				}).show();
				return true;
			}
		});

		adapterInternet = new AdapterDiscountsInternet(this);
		ListView lv_inet_discounts = (ListView) findViewById(R.id.lv_inet_discounts);
		lv_inet_discounts.setAdapter(adapterInternet);
		lv_inet_discounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((DataDiscountIntenet) adapterInternet.getItem(position)).link)));
			}
		});

		((Spinner) findViewById(R.id.sp_inet_shops)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first entry (id 0) is all shops.
				DataInternetShop shop = (DataInternetShop) parent.getAdapter().getItem(position);
				ArrayList<DataDiscountIntenet> shown = new ArrayList<DataDiscountIntenet>();
				for (DataDiscountIntenet discount : internetResults) {
					if (shop.id == 0 || discount.merchant.equals(shop.name))
						shown.add(discount);
				}
				adapterInternet.updateArrayList(shown);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.tv_notif_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotificationList();
			}
		});

		refreshNotifications();
	}

	/**
	 * Lists the stored notifications: the keywords, then the count of the last check and the scope.
	 */
	private void refreshNotifications() {
		notifications = app.mDBConnector.Notification.getList();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (DataNotifications notification : notifications) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("keywords", notification.keywords);
			row.put("count", notification.count + " " + getString(R.string.discounts_count) + ", "
					+ getString(notification.isLocal ? R.string.notif_local : R.string.notif_inet));
			rows.add(row);
		}
		((ListView) findViewById(R.id.lv_notifications)).setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"keywords", "count"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	private void showNotificationList() {
		findViewById(R.id.ll_inet_results).setVisibility(View.GONE);
		findViewById(R.id.lv_notifications).setVisibility(View.VISIBLE);
	}

	/**
	 * A local notification: the discount list searched for its keywords within its price bounds (0 is
	 * no bound), over all the shops in use. An internet one: its stored results, with a spinner of
	 * their merchants.
	 */
	private void showNotificationResults(DataNotifications notification) {
		if (notification.isLocal) {
			leaveShop();
			discountParams.remove("price_min");
			discountParams.remove("price_max");
			try {
				if (notification.min_price > 0)
					discountParams.put("price_min", "" + notification.min_price);
				if (notification.max_price > 0)
					discountParams.put("price_max", "" + notification.max_price);
			} catch (JSONException e) {
			}
			ed_search.setText(notification.keywords);
			tabHost.setCurrentTabByTag("discounts");
			searchDiscounts();
			return;
		}

		internetResults = app.mDBConnector.Notification.getActionsFromCashInternet(notification.id);
		LinkedHashMap<String, DataInternetShop> merchants = new LinkedHashMap<String, DataInternetShop>();
		for (DataDiscountIntenet discount : internetResults) {
			if (!merchants.containsKey(discount.merchant))
				merchants.put(discount.merchant, new DataInternetShop(merchants.size() + 1, discount.merchant, discount.logo, 0));
			merchants.get(discount.merchant).count++;
		}
		((Spinner) findViewById(R.id.sp_inet_shops)).setAdapter(new AdapterInetShop(this, new ArrayList<DataInternetShop>(merchants.values())));
		adapterInternet.updateArrayList(internetResults);
		findViewById(R.id.lv_notifications).setVisibility(View.GONE);
		findViewById(R.id.ll_inet_results).setVisibility(View.VISIBLE);
	}

	private void checkNotifications() {
		new CheckNotificationsTask().execute();
	}

	/**
	 * Asks the server for each notification and stores the reply and its count (updateCash): a local
	 * one asks page 0 of the discounts of its country's shops in use (and, in the country shown, the
	 * categories in use) with its keywords as the search and its price bounds; an internet one asks the
	 * internet offers. A notification whose request fails keeps its last result. The list follows.
	 */
	private class CheckNotificationsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			for (DataNotifications notification : app.mDBConnector.Notification.getList()) {
				try {
					JSONObject query = new JSONObject();
					String reply;
					if (notification.isLocal) {
						query.put("country", notification.country).put("search", notification.keywords).put("page", 0)
								.put("shops", app.mDBConnector.Shops.getShopsIds(notification.country))
								.put("categories", notification.country.equals(app.selectedCountry) ? getCategoriesIds() : null);
						if (notification.min_price > 0)
							query.put("price_min", notification.min_price);
						if (notification.max_price > 0)
							query.put("price_max", notification.max_price);
						reply = ApiWork.getUrl2("actions", "PUT", query.toString());
					} else {
						query.put("keywords", notification.keywords).put("price_min", notification.min_price).put("price_max", notification.max_price);
						reply = ApiWork.getUrl2("internet", "PUT", query.toString());
					}
					app.mDBConnector.Notification.updateCash(notification.id, reply, new JSONArray(reply).length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			refreshNotifications();
		}
	}

	/**
	 * Shops shown above the A-Z list of the "all" fast filter (the best: last visited, then by rating).
	 */
	static final int BEST_SHOPS = 3;
	/**
	 * Shops listed by the "last" and "popular" fast filters.
	 */
	static final int TOP_SHOPS = 10;
	private static final int[] FAST_FILTERS = {R.id.tv_fast_filter_all, R.id.tv_fast_filter_last,
			R.id.tv_fast_filter_popular, R.id.tv_fast_filter_signed};
	private AdapterShops adapterShops;
	private AdapterCategories adapterCategories;
	private AdapterMySignups adapterMySignups;
	private AutoCompleteTextView ac_find_shop;
	private EditText ed_find_signup;

	/**
	 * The shops tab (fast filters, shop list and its menus, find a shop, ask for a shop), the
	 * categories tab and the subscriptions tab. Their lists are filled by refreshShopTabs.
	 */
	private void initShopTabs() {
		for (final int filter : FAST_FILTERS) {
			findViewById(filter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.shopFastFilter = filter;
					showShops();
				}
			});
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image).cacheInMemory(true).cacheOnDisk(true).build();
		adapterShops = new AdapterShops(this, new ArrayList<DataShops>(), options, new OnMenuClickListener() {
			@Override
			public void onClick(int menuId, int shopId) {
				onShopMenu(menuId, shopId);
			}
		});
		ListView lv_shops = (ListView) findViewById(R.id.lv_shops);
		lv_shops.setAdapter(adapterShops);
		lv_shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataShops shop = (DataShops) adapterShops.getItem(position);
				// A banner's place holds no shop.
				if (shop == null)
					return;
				app.mDBConnector.Shops.setLastVisit(shop.id);
				showShopDiscounts(shop.id);
			}
		});

		ac_find_shop = (AutoCompleteTextView) findViewById(R.id.ac_find_shop);
		ac_find_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showShopDiscounts(((DataShops) ac_find_shop.getAdapter().getItem(position)).id);
			}
		});

		findViewById(R.id.tv_add_shop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogAddShop(MainActivity.this, null);
			}
		});

		adapterCategories = new AdapterCategories(this, new ArrayList<DataCategory>());
		((ListView) findViewById(R.id.lv_categories)).setAdapter(adapterCategories);

		adapterMySignups = new AdapterMySignups(this, new ArrayList<DataShops>());
		ListView lv_signups = (ListView) findViewById(R.id.lv_signups);
		lv_signups.setAdapter(adapterMySignups);
		lv_signups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataShops shop = (DataShops) adapterMySignups.getItem(position);
				adapterMySignups.setSignedStatus(shop.id, !shop.isSigned);
			}
		});
		ed_find_signup = (EditText) findViewById(R.id.ed_find_signup);
		ed_find_signup.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapterMySignups.filterDATA(s.toString());
			}
		});
	}

	/**
	 * The lists of the shops, categories and subscriptions tabs are read again, as each tab
	 * changes what the others show. Back on the discounts tab, the list follows the shops and
	 * categories in use when they changed since it loaded.
	 */
	private void refreshShopTabs(String tabId) {
		String country = app.selectedCountry;
		showShops();
		ac_find_shop.setAdapter(new AdapterFindShop(this, R.layout.item_autocomplete_shop, app.mDBConnector.Shops.getList(country)));
		adapterCategories.updateArrayList(app.mDBConnector.Categories.getList(country, 0));
		adapterMySignups.updateArrayList(app.mDBConnector.Shops.getListClearedSigned(country));
		adapterMySignups.filterDATA(ed_find_signup.getText().toString());

		if ("discounts".equals(tabId) && !(TextUtils.equals(app.mDBConnector.Shops.getShopsIds(country), discountParams.optString("shops", null))
				&& TextUtils.equals(getCategoriesIds(), discountParams.optString("categories", null))))
			reloadDiscounts();
	}

	/**
	 * Lists the shops of the chosen fast filter (App.shopFastFilter), which is coloured.
	 */
	private void showShops() {
		String country = app.selectedCountry;
		ArrayList<DataShops> shops;
		switch (app.shopFastFilter) {
			case R.id.tv_fast_filter_last:
				shops = app.mDBConnector.Shops.getListOrderBy(country, TOP_SHOPS, "last_visit");
				break;
			case R.id.tv_fast_filter_popular:
				shops = app.mDBConnector.Shops.getListOrderBy(country, TOP_SHOPS, "rating");
				break;
			case R.id.tv_fast_filter_signed:
				shops = app.mDBConnector.Shops.getListSigned(country);
				break;
			default:
				shops = app.mDBConnector.Shops.getList(country);
		}
		adapterShops.topShopsArr = app.shopFastFilter == R.id.tv_fast_filter_all
				? app.mDBConnector.Shops.getListBest(country, BEST_SHOPS) : new ArrayList<DataShops>();
		adapterShops.updateArrayList(shops);
		adapterShops.notifyDataSetChanged();

		for (int filter : FAST_FILTERS)
			((TextView) findViewById(filter)).setTextColor(getResources().getColor(filter == app.shopFastFilter ? R.color.my_orange : R.color.grey));
	}

	/**
	 * Carries out the shop menu items that AdapterShops hands on. Enable/disable, subscribe and
	 * the shortcut it does itself; the discounts follow the shops in use (refreshShopTabs).
	 */
	private void onShopMenu(int menuId, int shopId) {
		switch (menuId) {
			case R.string.shop_menu_show_map:
				openShopMap(shopId, 1);
				break;
			case R.string.shop_menu_comments:
				openShopMap(shopId, 2);
				break;
			case R.string.shop_menu_select_region:
				new GetRegionsTask().execute(shopId);
				break;
			case R.string.shop_menu_only_new:
				showShopDiscounts(shopId, true);
				break;
		}
	}

	/**
	 * MapActivity on its map (tab 1) or reviews (tab 2) of the shop.
	 */
	private void openShopMap(int shopId, int startTab) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("startTab", startTab);
		intent.putExtra("shopId", shopId);
		intent.putExtra("shopName", app.mDBConnector.Shops.getName(shopId));
		intent.putExtra("shopLogo", app.mDBConnector.Shops.getImg(shopId));
		startActivity(intent);
	}

	/**
	 * A shop of a regions reply.
	 */
	private static DataShops readShop(JSONObject s) throws JSONException {
		return new DataShops(s.getInt("id"), s.getString("name"), s.getString("logo"), s.getString("country"),
				s.getString("currency"), true, s.getInt("discounts"), false, s.getInt("isMap") > 0,
				s.getInt("reviews"), s.getInt("group_id"));
	}

	/**
	 * Loads the shops of the shop's group, one a region, and offers them in DialogSelectRegion;
	 * the chosen one takes the shop's place in the list and in the database.
	 */
	private class GetRegionsTask extends AsyncTask<Integer, Void, ArrayList<DataShops>> {
		private int shopId;

		@Override
		protected ArrayList<DataShops> doInBackground(Integer... ids) {
			shopId = ids[0];
			try {
				JSONObject json = new JSONObject().put("group_id", app.mDBConnector.Shops.getGroupId(shopId));
				JSONArray shops = new JSONArray(ApiWork.getUrl2("regions", "POST", json.toString()));
				ArrayList<DataShops> list = new ArrayList<DataShops>();
				for (int i = 0; i < shops.length(); i++)
					list.add(readShop(shops.getJSONObject(i)));
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DataShops> list) {
			if (list == null) {
				showHostError();
				return;
			}
			new DialogSelectRegion(MainActivity.this, list, shopId, new CallBackSelectShop() {
				@Override
				public void onSelect(DataShops shopData) {
					adapterShops.updateShop(shopId, shopData);
					adapterShops.notifyDataSetChanged();
				}
			});
		}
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
				List<String> chosen = Arrays.asList(app.regionShopsIds.split(","));
				for (int i = 0; i < shops.length(); i++) {
					JSONObject s = shops.getJSONObject(i);
					// A region chosen before (App.regionShopsIds) is stored in place of its group's
					// shop, into its own row, which keeps the user's flags.
					if (s.getInt("group_id") != 0 && !app.regionShopsIds.isEmpty() && !chosen.contains(s.getString("id"))) {
						JSONArray regions = new JSONArray(ApiWork.getUrl2("regions", "POST", new JSONObject().put("group_id", s.getInt("group_id")).toString()));
						for (int j = 0; j < regions.length(); j++) {
							if (chosen.contains(regions.getJSONObject(j).getString("id")))
								s = regions.getJSONObject(j);
						}
					}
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
				showHostError();

			if (app.isFirstRun && result == ALL_OK) {
				app.isFirstRun = false;
				app.write_preferences();
				showSelectCountry();
				new DialogCookies(MainActivity.this);
			}

			refreshShopTabs(null);
			// A shop opened before the shops were stored (a push on a first start) gets its bar now.
			if (discountParams.has("shop"))
				showShopDiscounts(discountParams.optInt("shop"), discountParams.has("only_new"));
			else
				reloadDiscounts();
			checkNotifications();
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
				showHostError();
				return;
			}
			// The query's page moves on only once the page has come (DiscountActivity goes on from it).
			try {
				discountParams.put("page", page);
			} catch (JSONException e) {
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
				showHostError();
				return;
			}
			adapterNews.updateArrayList(list);
			adapterNews.notifyDataSetChanged();
			// An empty reply keeps the date of the news seen before.
			if (!list.isEmpty()) {
				app.lastNewsDateLong = adapterNews.getlastDate();
				app.write_preferences();
			}
		}
	}
}
