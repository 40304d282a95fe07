/*
 * Supplies the pages of a swipeable discount pager, where each position becomes either an ad page
 * or a card built from one DataDiscount in the list. instantiateItem inflates the page and sizes
 * its views from screen-height ratios that the constructor computes once. It loads the images
 * through the universal image loader and attaches a shop popup menu, which reads and writes the
 * shop's subscription state in app.mDBConnector and opens MapActivity. destroyItem removes a page
 * and releases its banner. updateArrayList appends more discounts to the same list and then tells
 * the pager that the data changed.
 */
package com.tallerex.discounts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.map.MapActivity;
import com.tallerex.discounts.touch.ExtendedViewPager;
import com.tallerex.discounts.touch.TouchImageAdapter;
import com.tallerex.discounts.touch.TouchImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class PagerAdapterDiscount extends PagerAdapter {
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private App app;

	/**
	 * This is the caller's list itself, not a copy, so updateArrayList grows the caller's list as
	 * well.
	 */
	private ArrayList<DataDiscount> data;

	/**
	 * This and the sizes below are pixel values from app.koefHeight for a fraction of the screen
	 * height, computed once per adapter; padding is 0.005 of the height.
	 */
	private int padding;

	private int img_shop_height;

	private int img_item_height;

	private int text_size;

	private int text_size_old_price;

	/**
	 * Used for the shop logo: rounded corners of radius 10, and the no_image drawable when the URI
	 * is empty or the load fails.
	 */
	private DisplayImageOptions options;

	/**
	 * Used for the discount pictures: transparent while loading, on an empty URI and on failure,
	 * with no rounding.
	 */
	private DisplayImageOptions options2;

	private Drawable draw_menu;

	/**
	 * The pager position that shows the ad page instead of a discount while app.isRemoveBanner is
	 * false.
	 */
	private int baner_pos;

	public PagerAdapterDiscount(Context context, ArrayList<DataDiscount> _data,
			int _baner_pos) {
		app = (App) context.getApplicationContext();
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = _data;
		padding = app.koefHeight(0.005);
		img_shop_height = app.koefHeight(0.055);
		img_item_height = app.koefHeight(0.56);
		text_size = app.koefHeight(0.028);
		text_size_old_price = app.koefHeight(0.024);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		options2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(android.R.color.transparent)
				.showImageOnFail(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// setCompoundDrawables draws with the drawable's own bounds, so they are set here once to
		// a square of 0.03 of the screen height; every page's tv_shop shares this one drawable
		// instance.
		draw_menu = mContext.getResources().getDrawable(R.drawable.menu);
		draw_menu.setBounds(0, 0, app.koefHeight(0.03), app.koefHeight(0.03));

		baner_pos = _baner_pos;
	}

	@Override
	public int getCount() {
		// A null list makes size() throw, and the catch leaves the count at 0.
		int res = 0;
		try {
			res = data.size();
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity test is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Only baner_pos gets the ad; in the other branch the position indexes data directly.
		if (!app.isRemoveBanner && position == baner_pos) {

			// The request marks one device id as a test device.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("F95F50957D6C3E3031ACDA85B38C8DB6").build();
			AdView adView = new AdView(mContext);
			final float scale = mContext.getResources().getDisplayMetrics().density;
			// Dividing by density turns pixels into the dp units that AdSize takes: 972 px at
			// density 3.0 gives 324 dp. The height uses 1.1 where the width uses 0.9, so the
			// banner is taller than it is wide.
			int width = (int) (app.koefWidth(.9) / scale);
			int height = (int) (app.koefWidth(1.1) / scale);
			adView.setAdSize(new AdSize(width, height));
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.loadAd(adRequest);
			View itemView = mLayoutInflater.inflate(
					R.layout.page_with_ad, container, false);
			LinearLayout ll_root= (LinearLayout) itemView
					.findViewById(R.id.ll_root);
			// destroyItem destroys the banner only when it is the first child of the object it
			// receives.
			ll_root.addView(adView);
			container.addView(itemView);
			return itemView;

		} else {

			// Final, so the menu listener below acts on this page's discount.
			final DataDiscount dt = data.get(position);

			View itemView = mLayoutInflater.inflate(
					R.layout.page_discount_item, container, false);

			RelativeLayout rl_percent = (RelativeLayout) itemView
					.findViewById(R.id.rl_percent);
			// The percent badge is a square of img_shop_height, the same height as the logo and
			// the open icon.
			rl_percent.getLayoutParams().height = img_shop_height;
			rl_percent.getLayoutParams().width = img_shop_height;

			ImageView img_shop = (ImageView) itemView
					.findViewById(R.id.img_shop);
			img_shop.getLayoutParams().height = img_shop_height;

			ImageView img_open = (ImageView) itemView
					.findViewById(R.id.img_open);
			img_open.getLayoutParams().height = img_shop_height;
			img_open.getLayoutParams().width = img_shop_height;

			TextView tv_percent = (TextView) itemView
					.findViewById(R.id.tv_percent);

			TextView tv_price = (TextView) itemView.findViewById(R.id.tv_price);

			TextView tv_shop = (TextView) itemView.findViewById(R.id.tv_shop);

			TextView tv_desk = (TextView) itemView.findViewById(R.id.tv_desk);

			TextView tv_old_price = (TextView) itemView
					.findViewById(R.id.tv_old_price);
			// The OR keeps the existing paint flags and adds strike-through for the old price.
			tv_old_price.setPaintFlags(tv_old_price.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			tv_old_price.setPadding(padding, 0, 0, 0);

			View ll_shop = itemView.findViewById(R.id.ll_shop);
			ll_shop.setPadding(padding, padding, padding, padding);

			tv_shop.setPadding(padding, 0, 0, 0);
			tv_shop.setCompoundDrawables(null, null, draw_menu, null);

			tv_price.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

			ExtendedViewPager view_pager_img = (ExtendedViewPager) itemView
					.findViewById(R.id.view_pager_img);
			TouchImageView img_item = (TouchImageView) itemView
					.findViewById(R.id.img_item);

			// With extra pictures, the inner pager shows the main picture plus the extras and the
			// single image is hidden. Without them, only the single image is shown. The pager is
			// given 0.61 of the screen height and the single image 0.56.
			if (dt.hasAddPictures()) {
				img_item.setVisibility(View.GONE);
				view_pager_img.getLayoutParams().height = app
						.koefHeight(0.61);

				ArrayList<String> img_mass = dt.getPictureMass2();

				view_pager_img.setAdapter(new TouchImageAdapter(mContext,
						img_mass, options2));

			} else {

				view_pager_img.setVisibility(View.GONE);

				img_item.getLayoutParams().height = img_item_height;

				ImageLoader.getInstance().displayImage(dt.picture, img_item,
						options2);
			}

			app.overrideFonts(itemView, text_size);

			// Set after overrideFonts, which is given text_size for the page, so the old price
			// ends 4 px smaller and the price 3 px larger than text_size.
			tv_old_price.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					text_size - 4);
			tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size + 3);

			tv_desk.setText(dt.title);

			tv_shop.setText(dt.shopName);

			// A price of zero or less hides the field; old_price below follows the same rule.
			if (dt.price > 0) {
				tv_price.setVisibility(View.VISIBLE);
				tv_price.setText(app.formatPrice(dt.price, dt.currency));
			} else {
				tv_price.setVisibility(View.GONE);
			}

			if (dt.old_price > 0) {
				tv_old_price.setVisibility(View.VISIBLE);
				tv_old_price
						.setText(app.formatPrice(dt.old_price, dt.currency));
			} else {
				tv_old_price.setVisibility(View.GONE);
			}

			// The logo URL is looked up by shop id each time a page is built.
			ImageLoader.getInstance().displayImage(
					app.mDBConnector.Shops.getImg(dt.shop_id), img_shop,
					options);

			// The badge needs all three values to be positive. For example, percent 20 with price
			// 80 and old price 100 shows "-20%", but a positive percent alone shows nothing.
			if (dt.percent > 0 && dt.old_price > 0 && dt.price > 0) {
				rl_percent.setVisibility(View.VISIBLE);

				tv_percent.setText("-" + dt.percent + "%");

				// The text must fit inside the square minus the padding on both sides: with
				// img_shop_height 66 and padding 6, that leaves 54 px.
				int text_width = img_shop_height - (padding * 2);

				app.normalizeFontSize(tv_percent, text_size, text_width);

			} else {
				rl_percent.setVisibility(View.GONE);
			}

			// The menu is rebuilt on every tap, so the subscribe or unsubscribe entry reflects the
			// stored status at that moment.
			itemView.findViewById(R.id.ll_shop_menu).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							PopupMenu popupMenu = new PopupMenu(mContext, v);

							if (app.mDBConnector.Shops
									.getSignedSatus(dt.shop_id)) {
								// String resource ids double as menu item ids, which lets the
								// switch below tell the entries apart.
								popupMenu.getMenu().add(
										0,
										R.string.shop_menu_subcribe_del,
										0,
										mContext.getString(R.string.shop_menu_subcribe_del));
							} else {
								popupMenu.getMenu().add(
										0,
										R.string.shop_menu_subcribe,
										0,
										mContext.getString(R.string.shop_menu_subcribe));
							}

							popupMenu
									.getMenu()
									.add(0,
											R.string.shop_menu_show_map,
											0,
											mContext.getString(R.string.shop_menu_show_map));

							popupMenu
									.getMenu()
									.add(0,
											R.string.shop_menu_comments,
											0,
											mContext.getString(R.string.shop_menu_comments));

							popupMenu
									.setOnMenuItemClickListener(new OnMenuItemClickListener() {

										@Override
										public boolean onMenuItemClick(
												MenuItem item) {

											switch (item.getItemId()) {

											// Changes the stored subscription; the next tap builds
											// the menu from the new state.
											case R.string.shop_menu_subcribe_del:
												app.mDBConnector.Shops
														.setSignedSatus(
																dt.shop_id,
																false);
												break;

											case R.string.shop_menu_subcribe:
												app.mDBConnector.Shops
														.setSignedSatus(
																dt.shop_id,
																true);
												break;

											case R.string.shop_menu_show_map:
												// The map and comments entries both open MapActivity
												// with the same shop id, name and logo extras, and
												// differ only in startTab, 1 or 2.
												Intent intent_map = new Intent(
														mContext,
														MapActivity.class);
												intent_map.putExtra("startTab",
														1);
												intent_map.putExtra("shopId",
														dt.shop_id);
												intent_map
														.putExtra(
																"shopName",
																app.mDBConnector.Shops
																		.getName(dt.shop_id));
												intent_map
														.putExtra(
																"shopLogo",
																app.mDBConnector.Shops
																		.getImg(dt.shop_id));
												mContext.startActivity(intent_map);
												break;

											case R.string.shop_menu_comments:
												Intent intent_comments = new Intent(
														mContext,
														MapActivity.class);
												intent_comments.putExtra(
														"startTab", 2);
												intent_comments.putExtra(
														"shopId", dt.shop_id);
												intent_comments
														.putExtra(
																"shopName",
																app.mDBConnector.Shops
																		.getName(dt.shop_id));
												intent_comments
														.putExtra(
																"shopLogo",
																app.mDBConnector.Shops
																		.getImg(dt.shop_id));
												mContext.startActivity(intent_comments);
												break;

											default:
												break;
											}

											return false;
										}
									});

							popupMenu.show();

						}
					});

			// PagerAdapter expects instantiateItem to add the view to the container itself.
			container.addView(itemView);

			return itemView;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires the root of both page_with_ad and page_discount_item to be a
		// LinearLayout. The ad page's banner, its only child, is released with it.
		container.removeView(((LinearLayout) object));
		if (((LinearLayout) object).getChildAt(0) instanceof AdView)
			((AdView) ((LinearLayout) object).getChildAt(0)).destroy();
	}

	public DataDiscount getDataDiscount(int index) {
		// Indexes the discount list directly, with no shift for the ad position.
		return data.get(index);
	}

	public void updateArrayList(ArrayList<DataDiscount> addData) {
		// The default getItemPosition reports existing pages as unchanged, so they are kept and
		// the pager mainly picks up the larger count.
		data.addAll(addData);
		notifyDataSetChanged();
	}

}
