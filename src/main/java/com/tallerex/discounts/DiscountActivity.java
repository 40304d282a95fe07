/*
 * Shows discounts one per page in a ViewPager, with the arrow buttons and swiping keeping
 * discount_index in step with the pager. It starts from app.detailList at the index and query
 * passed in the intent. When the user nears the last loaded page, LocalDiscountTask asks for the
 * next page, from the history cache or the "actions" endpoint, and appends it to the adapter.
 * Favourites are a serialized list in a private file: it is read in onCreate and rewritten after a
 * toggle, and the favourite button's tag records whether the current discount is in it. Open,
 * share and favourite clicks post events, and a banner ad is added unless app.isRemoveBanner is
 * set.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.dialogs.DialogSharing;
import com.tallerex.discounts.money.IabHelper;
import com.tallerex.discounts.money.IabResult;
import com.tallerex.discounts.money.Purchase;
import com.tallerex.discounts.pageanimation.ReaderViewPagerTransformer;
import com.tallerex.discounts.utils.PostEventToServer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountActivity extends Activity {


	private App app;
	private ImageView img_right;
	private ImageView img_left;

	/**
	 * Position of the page on screen; the arrows, onPageSelected and every click handler read it,
	 * and the arrows change it before moving the pager so both agree.
	 */
	private int discount_index;

	/**
	 * Whether another page may exist: false when there is no query or the last page held fewer
	 * than 30 discounts.
	 */
	private boolean isMoreExcist = true;
	/**
	 * JSON of the last query sent; its "page" field is raised by one for each further load.
	 */
	private String lastParametrsGetDiscountNew = "";

	/**
	 * Kept so that a second load is not started while one is still running.
	 */
	private LocalDiscountTask localDiscountTask;

	private PagerAdapterDiscount adapterDiscount;
	private Drawable img_favor;
	private Button btn_favorite;
	private LinearLayout ll_baner;
	private AdView adView;
	private AdRequest adRequest;
	private ArrayList<DataDiscount> favoriteList;

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplicationContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_discount);

		// Must be loaded before the pager listener or the index 0 block below calls
		// isDiscountInFavorite, which reads this list.
		favoriteList = readFavoriteList();

		img_favor = getResources().getDrawable(R.drawable.favorites);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to the
		// same square size as the button height.
		img_favor.setBounds(0, 0, app.koefHeight(0.04), app.koefHeight(0.04));

		btn_favorite = (Button)findViewById(R.id.btn_favorite);
		btn_favorite.getLayoutParams().height = app.koefHeight(0.04);

		ll_baner = (LinearLayout)findViewById(R.id.ll_baner);

		img_left = (ImageView)findViewById(R.id.img_left);
		img_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(discount_index == 0)
					return;

				discount_index--;

				mViewPager.setCurrentItem(discount_index);
			}
		});

		img_right = (ImageView)findViewById(R.id.img_right);
		img_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The right arrow stops at the last page loaded so far; further pages come only
				// from the background load.
				if(discount_index == adapterDiscount.getCount() - 1)
					return;

				discount_index++;

				mViewPager.setCurrentItem(discount_index);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Three pages on each side of the current one stay built, so nearby pages need not be
		// recreated while paging.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageTransformer(true, new ReaderViewPagerTransformer(
				ReaderViewPagerTransformer.TransformType.FLOW));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				discount_index = position;

				int lastPage = adapterDiscount.getCount() - 1;

				// Tag true means the discount is in favourites; onAddFavorite reads it to choose
				// between removing and adding.
				if(isDiscountInFavorite(adapterDiscount.getDataDiscount(position))){
					btn_favorite.setText(getString(R.string.favorite_delete));
					btn_favorite.setTag(true);
					btn_favorite.setCompoundDrawables(img_favor, null, null, null);
				}else{
					btn_favorite.setText(getString(R.string.favorite_add));
					btn_favorite.setTag(false);
					btn_favorite.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				if(position == lastPage){
					img_right.setVisibility(View.GONE);
				}else
					img_right.setVisibility(View.VISIBLE);

				if(position == 0){
					img_left.setVisibility(View.GONE);
				}else
					img_left.setVisibility(View.VISIBLE);

				// Load the next page when close to the end
				if(lastPage > 0)
					if(position >=  lastPage - 2){
						// With 12 pages loaded (lastPage 11), reaching page 9 starts a load; with
						// one page (lastPage 0) no load starts. A load is skipped when no more
						// pages exist or one is already running.
						if(!isMoreExcist)
							return;

						if(localDiscountTask != null && localDiscountTask.running){
							return;
						}

						// A new task is made each time because an AsyncTask instance can be
						// executed only once.
						localDiscountTask = new LocalDiscountTask();
						localDiscountTask.execute();
					}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		setkoef();
		Intent intent = getIntent();
		if(intent != null){
			// Without the extra the pager opens on the first discount.
			discount_index = intent.getIntExtra("discount_index", 0);

			if(intent.hasExtra("lastParametrsGetDiscountNew"))
				lastParametrsGetDiscountNew = intent.getStringExtra("lastParametrsGetDiscountNew");
			// Without a query (the favourites) there are no more pages.
			isMoreExcist = !lastParametrsGetDiscountNew.isEmpty();

			adapterDiscount = new PagerAdapterDiscount(DiscountActivity.this, app.detailList,10 + discount_index);
			adapterDiscount.notifyDataSetChanged();
			mViewPager.setAdapter(adapterDiscount);
			mViewPager.setCurrentItem(discount_index);
			
			try {
				// When the start index is 0 the pager reports no page change, so the arrows and
				// the favourite button are set here by hand, as onPageSelected would set them.
				if(discount_index == 0 ){
					if(adapterDiscount.getCount() == 1){
						img_right.setVisibility(View.GONE);
					}else
						img_right.setVisibility(View.VISIBLE);


					img_left.setVisibility(View.GONE);

					if(isDiscountInFavorite(adapterDiscount.getDataDiscount(0))){
						btn_favorite.setText(getString(R.string.favorite_delete));
						btn_favorite.setTag(true);
						btn_favorite.setCompoundDrawables(img_favor, null, null, null);
					}else{
						btn_favorite.setText(getString(R.string.favorite_add));
						btn_favorite.setTag(false);
						btn_favorite.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
			} catch (Exception e) {
			}
		}

		configureAD();

	}

	private void configureAD() {
		 if(!app.isRemoveBanner){
				try {
					adView = new AdView(this);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(getString(R.string.ad_baner));

					adView.setAdListener(new AdListener() {

						@Override
						public void onAdLoaded() {
							// The banner container is made visible only after an ad has loaded.
							ll_baner.setVisibility(View.VISIBLE);
						}

					});

					ll_baner.addView(adView);
					adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB") 
					.addTestDevice("FB64C219E6587C3FA2E03F6D2D5D00F3") 
					.build();

					adView.loadAd(adRequest);

				} catch (Exception e) {
				}
			} 
	}

	@SuppressWarnings("deprecation")
	private void setkoef() {

		int padding = app.koefHeight(0.005);
		int size_icon_menu = app.koefHeight(0.055);

		findViewById(R.id.ll_top).setPadding(padding, padding, padding, padding);

		ImageView img_back = (ImageView)findViewById(R.id.img_back);
		img_back.getLayoutParams().height = size_icon_menu;
		img_back.getLayoutParams().width = size_icon_menu;

		ImageView img_share = (ImageView)findViewById(R.id.img_share);
		img_share.getLayoutParams().height = size_icon_menu;
		img_share.getLayoutParams().width = size_icon_menu;

		app.overrideFonts(findViewById(R.id.LinearLayout1),app.koefHeight(0.024));

		int arrow_size = app.koefHeight(0.1);
		// The arrow keeps a fixed shape: an arrow_size of 200 gives a width of 86.
		int arrow_width = arrow_size * 43 / 100;

		// Centres the arrows on a fixed height: for koefHeight(0.29) of 580 and an arrow_size of
		// 200 the top margin is 480.
		int arrowMarginTop = app.koefHeight(0.29) - (arrow_size / 2);

		RelativeLayout.LayoutParams paramsArrowLeft = (RelativeLayout.LayoutParams)img_left.getLayoutParams();
		paramsArrowLeft.setMargins(0, arrowMarginTop, 0, 0);
		paramsArrowLeft.height = arrow_size;
		paramsArrowLeft.width = arrow_width;

		img_left.setPadding(padding, padding, padding, padding);
		img_left.setLayoutParams(paramsArrowLeft);

		RelativeLayout.LayoutParams paramsArrowRight = (RelativeLayout.LayoutParams)img_right.getLayoutParams();
		paramsArrowRight.setMargins(0, arrowMarginTop, 0, 0);
		paramsArrowRight.height = arrow_size;
		paramsArrowRight.width = arrow_width;

		img_right.setPadding(padding, padding, padding, padding);
		img_right.setLayoutParams(paramsArrowRight);	
	}

	/**
	 * Loads the next page off the UI thread and hands it to the adapter on the UI thread; it reads
	 * and updates the activity's query and isMoreExcist.
	 */
	public class LocalDiscountTask extends
	AsyncTask<String, Void, Integer> {
		public static final int ALL_OK = 1;

		public static final int ERROR_CONNECTION = 100;


		ArrayList<DataDiscount> list;

		/**
		 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, where
		 * onPageSelected checks it.
		 */
		boolean running = false;


		@Override
		protected void onPreExecute() {

			running = true;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int resultCode = 0;

			try {

				// On any failure list stays null and onPostExecute only refreshes the adapter.
				list = getDiscountNew();

				resultCode = ALL_OK;

			} catch (Exception e) {
				resultCode = ERROR_CONNECTION;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			running = false;

			if(list != null) {
				adapterDiscount.updateArrayList(list);
			} else {
				adapterDiscount.notifyDataSetChanged();
			}

			// Shows the right arrow again, since onPageSelected hid it on what was then the last
			// page.
			if(isMoreExcist)
				img_right.setVisibility(View.VISIBLE);
		}

		//
		//	Loads the next page of discounts
		//
		private ArrayList<DataDiscount> getDiscountNew() throws IOException, JSONException {
			// The query must hold a "page" field; the task is started only while isMoreExcist is
			// true, which is false when no query was passed.
			JSONObject paramsDiscount =  new JSONObject(lastParametrsGetDiscountNew);

			int page = paramsDiscount.getInt("page") + 1;

			// The page is stored as a string, for example page 2 becomes "3"; getInt still reads
			// it on the next call because org.json converts numeric strings.
			paramsDiscount.put("page", "" + page);
			String parametrsPage = paramsDiscount.toString();

			// Delete old cache entries
			app.mDBConnector.HistoryCache.deleteOld(5);

			// read from cache
			String data = app.mDBConnector.HistoryCache.getResult(parametrsPage);

			// An empty cached result counts as a miss; the fetched reply is cached under the exact
			// JSON text of the query.
			if(data.isEmpty()){
				// Get new result
				data = ApiWork.getUrl2("actions", "PUT", parametrsPage);
				app.mDBConnector.HistoryCache.insert(parametrsPage, data);
			}
			// The page counts only once it has come: after a failure the next try asks for it again.
			lastParametrsGetDiscountNew = parametrsPage;

			ArrayList<DataDiscount> list = readDiscounts(app, new JSONArray(data));

			// Exactly 30 discounts keeps loading on, so one further request may return an empty
			// page.
			if(list.size() < 30)
				isMoreExcist = false;
			else
				isMoreExcist = true;


			return list;
		}

		/**
		 * Reads an actions reply into discounts, with shop, category and currency names from the
		 * database. MainActivity reads its pages with it too.
		 */
		static ArrayList<DataDiscount> readDiscounts(App app, JSONArray jArray) throws JSONException {
			ArrayList<DataDiscount> list = new ArrayList<DataDiscount>();

			for(int i = 0; i < jArray.length(); i++){

				JSONObject jsonObject = jArray.getJSONObject(i);
				int id = jsonObject.getInt("id");
				String title = jsonObject.getString("title");

				// price, old_price and percent default to 0 when absent or unreadable; every other
				// field is required, and a missing one throws and fails the whole page.
				Double price = 0d;

				try {
					price = jsonObject.getDouble("price");
				} catch (Exception e) {
				}

				String picture = jsonObject.getString("picture");
				String pictures = jsonObject.getString("pictures");
				String link = jsonObject.getString("link");
				int shop_id = jsonObject.getInt("shop");
				int category_id = jsonObject.getInt("category");

				Double old_price = 0d;

				try {
					old_price = jsonObject.getDouble("old_price");
				} catch (Exception e) {
				}

				String shop_name = app.mDBConnector.Shops.getName(shop_id);
				String category_name = app.mDBConnector.Categories.getName(category_id);
				String currency_name = app.mDBConnector.Shops.getCurrency(shop_id);

				// Any positive "new" value marks the discount as latest.
				boolean latest = jsonObject.getInt("new") > 0; 
				int type = jsonObject.getInt("type");

				int percent = 0;

				try {
					String percent_s = jsonObject.getString("percent");
					// A value such as "25%" becomes 25.
					percent_s = percent_s.replace("%", "");

					percent = Integer.parseInt(percent_s);
				} catch (Exception e) {
				};

				int views = jsonObject.getInt("views");

				list.add(new DataDiscount(id, shop_id, category_id, title, price, picture, 
						link, shop_name, category_name, currency_name, old_price, latest, type, percent, views, pictures));
			}

			return list;
		}
	}	

	/**
	 * Marks the app as bought only for a successful purchase of "pro"; preferences are written
	 * after any successful purchase and not after a failure.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				return;
			}      
			else if (purchase.getSku().equals("pro")) {
				app.isBuy = true;
			}

			app.write_preferences();
		}
	};

	//
	//	Button Back Click
	//
	public void onClickBack(View view){
		try {
			onBackPressed();
		} catch (Exception e) {
		}
	}


	//
	//	Button Open Click
	//
	public void onClickOpen(View view){
		try {
			// Guards against a page with no discount behind it.
			if(adapterDiscount.getDataDiscount(discount_index) == null)
				return;

			// Post event
			new PostEventToServer(this).setActionLinkOut(adapterDiscount.getDataDiscount(discount_index)).send();
			sendActionCountPlusOne(adapterDiscount.getDataDiscount(discount_index).id);
			app.sendTrackerInfo("on click", "details", "open");	

			String link = adapterDiscount.getDataDiscount(discount_index).link;
			// Reverses the HTML escaping of ampersands: "a?x=1&amp;y=2" becomes "a?x=1&y=2".
			link = link.replace("&amp;", "&");

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(intent);

		} catch (Exception e) {
		}
	}

	//
	//	Button Sharing Click
	//
	public void OnShareClick(View view){

		try {
			new PostEventToServer(this).setActionSocialSharing(adapterDiscount.getDataDiscount(discount_index)).send();
			new DialogSharing(this, adapterDiscount.getDataDiscount(discount_index));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Linear scan by equals, the same test that favoriteList.remove uses when a favourite is
	 * deleted.
	 */
	protected boolean isDiscountInFavorite(DataDiscount discount) {

		int count = favoriteList.size();

		for(int i = 0; i < count; i++){
			if(discount.equals(favoriteList.get(i))){
				return true;
			}
		}

		return false;
	}


	/**
	 *	OnAdd to Favorite
	 */
	public void onAddFavorite(View view){

		Boolean isDelete = false;

		try {
			// A view with no tag is treated as not in favourites, so the click adds the discount.
			isDelete = (Boolean)view.getTag();

			if(isDelete == null)
				isDelete = false;
		} catch (Exception e) {
		}

		try {
			DataDiscount discount = adapterDiscount.getDataDiscount(discount_index);

			if(isDelete){
				// Removes the first entry equal to the discount.
				favoriteList.remove(discount);

				btn_favorite.setText(getString(R.string.favorite_add));
				btn_favorite.setTag(false);
				btn_favorite.setCompoundDrawables(null, null, null, null);
			}else{
				// Adding counts as a link-out and raises the rating, as Open does.
				new PostEventToServer(this).setActionLinkOut(adapterDiscount.getDataDiscount(discount_index)).send();
				sendActionCountPlusOne( discount.id);
				app.sendTrackerInfo("on click", "details", "favorite_add");

				favoriteList.add(discount);

				btn_favorite.setText(getString(R.string.favorite_delete));
				btn_favorite.setTag(true);
				btn_favorite.setCompoundDrawables(img_favor, null, null, null);
			}

			// The whole list is rewritten after each change.
			writeFavoriteList();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DataDiscount> readFavoriteList(){

		ArrayList<DataDiscount> list = new ArrayList<DataDiscount>();

		// A missing or unreadable file leaves the favourites empty.
		try (FileInputStream fis = openFileInput(AdapterDiscountsFavorites.FILE_RECORDS);
			ObjectInputStream in = new ObjectInputStream(fis)) {
			list =  (ArrayList<DataDiscount>) in.readObject();
		} catch (Exception e) {
			System.out.println(e);
		}

		return list;
	}

	public void writeFavoriteList(){

		// MODE_PRIVATE replaces the file's previous content.
		try (FileOutputStream fos = openFileOutput(AdapterDiscountsFavorites.FILE_RECORDS, MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos)) {
			out.writeObject(favoriteList);
		} catch (Exception e) {
		}
	}


	protected void sendActionCountPlusOne(final int actionID) {

		// The request runs on its own thread because Android refuses network access on the main
		// thread; failures are ignored.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					JSONObject params = new JSONObject();
					params.put("actionID", actionID);

					ApiWork.getUrl2("addRating", "PUT", params.toString());
				} catch (Exception e) {
				}

			}
		});

		t.start();
	}


}
