/*
 * Feeds a list view of discounts, building each row in one of two layouts picked by
 * app.discoutStyle. Each row is filled with the title, prices, rating, badges and images. A reused
 * row is kept only when its view id matches the current style, so switching the style forces fresh
 * rows. Images load through Universal Image Loader with the options built in the constructor. When
 * the row four from the end is bound, the OnLastPositionListener is called so more items can be
 * appended with addedArrayList.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.interfaces.OnLastPositionListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AdapterDiscounts extends BaseAdapter {
	public Activity context;
	public ArrayList<DataDiscount> data;
	public LayoutInflater inflater;
	/**
	 * Loader options: a transparent placeholder while loading, no_image for an empty URI or a
	 * failed load, and caching in memory only, not on disk.
	 */
	DisplayImageOptions options;
	/**
	 * Lower-case text to highlight in titles; empty means no highlight. It is reset to empty
	 * whenever the list is replaced.
	 */
	String filterString = "";

	private OnLastPositionListener mClickListener = null;
	/**
	 * Last size seen by getCount, read by getView to decide when to request more data; it is only
	 * as fresh as the last getCount call.
	 */
	private int countData = 0;
	private App app;
	private int koef_padding;
	private int k1_img_prew_height;
	private int text_size_name;
	private int k0_img_discount_width;
	private int k0_img_shop_width;
	private int k_img_new_height;
	private int k_img_rating_width;
	private int text_size_old_price;
	private int text_size_price;

	/**
	 * All sizes are derived once from the App's scaling helpers: heights and text sizes from
	 * koefHeight, the style 0 image widths from koefWidth.
	 */
	public AdapterDiscounts(Activity context, ArrayList<DataDiscount> s_data, OnLastPositionListener mClickListener){
		app = (App)context.getApplicationContext();

		koef_padding = app.koefHeight(0.006);
		k1_img_prew_height = app.koefHeight(0.2);
		text_size_name = app.koefHeight(0.027);
		text_size_price = app.koefHeight(0.029);
		text_size_old_price = app.koefHeight(0.017);
		k0_img_discount_width = app.koefWidth(0.25);
		k0_img_shop_width = app.koefWidth(0.08);
		k_img_new_height = app.koefHeight(0.038);
		k_img_rating_width = app.koefHeight(0.018);


		this.mClickListener = mClickListener;
		this.context = context;
		data = s_data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// data is already assigned above, so this call only resets filterString.
		updateArrayList(s_data);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.build();
	}

	/**
	 * Swaps the list reference and clears the highlight but does not notify the list view; callers
	 * call notifyDataSetChanged for the change to show.
	 */
	public void updateArrayList(ArrayList<DataDiscount> s_data) {
		filterString = "";
		data = s_data;
	}

	@Override
	public int getCount() {
		countData = data.size();
		return countData;
	}

	@Override
	public Object getItem(int location) {
		return data.get(location);
	}

	/**
	 * Takes a list position and turns "&amp;" back into "&", so "a=1&amp;b=2" becomes "a=1&b=2".
	 */
	public String getLink (int id){
		return data.get(id).link.replace("&amp;", "&");
	}

	/**
	 * Style 0 fills every field; style 1 leaves img_shop and tv_category null, which is why code
	 * touching them runs only for style 0.
	 */
	public class ViewHolder {
		LinearLayout ll_item;
		LinearLayout ll_price;
		LinearLayout ll_rating;
		TextView tv_name;
		TextView tv_price;
		TextView tv_percent;
		ImageView img_discount;
		ImageView img_new;
		ImageView img_shop;
		TextView tv_old_price;
		TextView tv_category;
		TextView tv_rating;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		int id_convert = -1;

		// getId throws on a null convertView; the catch leaves id_convert at -1, which matches no
		// style.
		try {
			id_convert = convertView.getId();
		} catch (Exception ignored){
		}

		// Rows are stamped with the style as their view id below, so a recycled row from the other
		// layout (for example id 1 while discoutStyle is 0) is rebuilt rather than reused.
		if((convertView == null) || (id_convert != app.discoutStyle)) {
			holder = new ViewHolder();
			ImageView img_rating;

			switch (app.discoutStyle) {
				case 0:
					convertView = inflater.inflate(R.layout.item_discount, null);
					holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_item);
					holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					holder.ll_price = (LinearLayout)convertView.findViewById(R.id.ll_price);
					holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
					holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
					holder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
					holder.tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price);
					holder.tv_price.setPadding(koef_padding, koef_padding, koef_padding, 0);
					holder.tv_old_price = (TextView)convertView.findViewById(R.id.tv_old_price);
					holder.tv_old_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price);
					// Adds the strike-through flag while keeping the existing paint flags, so the
					// old price shows crossed out.
					holder.tv_old_price.setPaintFlags(holder.tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.tv_category = (TextView)convertView.findViewById(R.id.tv_category);
					holder.tv_category.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price);
					holder.tv_percent = (TextView)convertView.findViewById(R.id.tv_percent);
					holder.tv_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name+2);
					holder.tv_percent.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					holder.img_discount = (ImageView)convertView.findViewById(R.id.img_discount);
					holder.img_discount.setPadding(0, 0, koef_padding, 0);
					holder.img_discount.getLayoutParams().width = k0_img_discount_width;
					holder.img_shop = (ImageView)convertView.findViewById(R.id.img_shop);
					holder.img_shop.getLayoutParams().width = k0_img_shop_width;
					holder.img_shop.getLayoutParams().height = k0_img_shop_width;
					holder.img_new = (ImageView)convertView.findViewById(R.id.img_new);
					// Badge width is about 5/11 of its height; for example, a height of 44 px
					// gives a width of 20 px.
					holder.img_new.getLayoutParams().width = (int)(k_img_new_height*0.454545455);
					holder.img_new.getLayoutParams().height = k_img_new_height;
					holder.ll_rating = (LinearLayout)convertView.findViewById(R.id.ll_rating);
					img_rating = (ImageView)convertView.findViewById(R.id.img_rating);
					img_rating.getLayoutParams().width = k_img_rating_width;
					img_rating.getLayoutParams().height = k_img_rating_width;
					holder.tv_rating = (TextView)convertView.findViewById(R.id.tv_rating);
					holder.tv_rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price-3);
					holder.tv_rating.setPadding(koef_padding, 0, 0, 0);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.item_discount2, null);
					holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_item);
					holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					holder.ll_price = (LinearLayout)convertView.findViewById(R.id.ll_price);
					holder.ll_price.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
					holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name-3);
					holder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
					holder.tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price);
					holder.tv_price.setPadding(koef_padding, 0, koef_padding, 0);
					holder.tv_old_price = (TextView)convertView.findViewById(R.id.tv_old_price);
					holder.tv_old_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price);
					holder.tv_old_price.setPaintFlags(holder.tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.tv_percent = (TextView)convertView.findViewById(R.id.tv_percent);
					holder.tv_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name+2);
					holder.tv_percent.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					holder.img_discount = (ImageView)convertView.findViewById(R.id.img_discount);
					holder.img_discount.getLayoutParams().height = k1_img_prew_height;
					holder.img_new = (ImageView)convertView.findViewById(R.id.img_new);
					holder.img_new.getLayoutParams().width = (int)(k_img_new_height*0.45454545);
					holder.img_new.getLayoutParams().height = k_img_new_height;
					holder.ll_rating = (LinearLayout)convertView.findViewById(R.id.ll_rating);
					img_rating = (ImageView)convertView.findViewById(R.id.img_rating);
					img_rating.getLayoutParams().width = k_img_rating_width;
					img_rating.getLayoutParams().height = k_img_rating_width;
					holder.tv_rating = (TextView)convertView.findViewById(R.id.tv_rating);
					holder.tv_rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price-2);
					holder.tv_rating.setPadding(koef_padding, 0, 0, 0);
					break;

			}

			// Получаем внутренне описания элемента (шрифты)
			app.overrideFonts(convertView);
			convertView.setTag(holder);
			// Records which layout this row uses; the check at the top reads it when the row is
			// offered for reuse.
			convertView.setId(app.discoutStyle);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding errors are swallowed, leaving the row with whatever it showed before.
		try {

			DataDiscount d = data.get(position);

			String tmpStr = d.title;
			mySetText(holder.tv_name, tmpStr);

			// A price of 0 hides the whole price block, and the text is cleared too so a reused
			// row holds no stale value.
			if (d.price == 0){
				holder.ll_price.setVisibility(View.GONE);
				holder.tv_price.setText("");
			} else {
				holder.ll_price.setVisibility(View.VISIBLE);
				holder.tv_price.setText(app.formatPrice(d.price, d.currency));
			}

			if (d.rating > 0){
				holder.ll_rating.setVisibility(View.VISIBLE);
				holder.tv_rating.setText("" + d.rating);
			} else {
				holder.ll_rating.setVisibility(View.GONE);
			}

			// Types 1 and 2 get the coupon background. Every other type gets plain white with the
			// standard padding set again, so a row reused after a coupon row looks the same as a
			// fresh one.
			switch (d.type) {
				default:
					holder.ll_item.setBackgroundColor(Color.WHITE);
					holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
					break;
				case 1:
					holder.ll_item.setBackgroundResource(R.drawable.bg_for_coupons);
					break;
				case 2:
					holder.ll_item.setBackgroundResource(R.drawable.bg_for_coupons);
					break;
			}

			// Only type 2 shows a percentage (for example percent 15 becomes "-15%"), and in style
			// 0 it takes the shop logo's place; without a percent the logo returns.
			if (d.type == 2) {
				
				if (app.discoutStyle == 0) {
					holder.img_shop.setVisibility(View.GONE);
				}
				if (d.percent > 0) {
					holder.tv_percent.setVisibility(View.VISIBLE);
					holder.tv_percent.setText("-" + d.percent + "%");
				} else {
					if (app.discoutStyle == 0) {
						holder.img_shop.setVisibility(View.VISIBLE);
					}
					
					holder.tv_percent.setVisibility(View.GONE);
				}
			} else  {

				if (app.discoutStyle == 0) {
					holder.img_shop.setVisibility(View.VISIBLE);
				}
				holder.tv_percent.setVisibility(View.GONE);
			}

			// An old price of 0 means there is none, so the crossed-out field is hidden.
			if (d.old_price == 0){
				holder.tv_old_price.setVisibility(View.GONE);
			} else {
				holder.tv_old_price.setVisibility(View.VISIBLE);
				holder.tv_old_price.setText(app.formatPrice(d.old_price, d.currency));
			}

			ImageLoader.getInstance().displayImage(d.picture, holder.img_discount, options);

			if (d.is_new) {
				holder.img_new.setVisibility(View.VISIBLE);
			} else {
				holder.img_new.setVisibility(View.GONE);
			}

			// img_shop and tv_category exist only in the style 0 layout. The shop id is stored as
			// the logo's tag, and the logo URL comes from the shop table; any failure leaves these
			// views as they were.
			if (app.discoutStyle == 0) {
				try {
					holder.img_shop.setTag(data.get(position).shop_id);
					ImageLoader.getInstance().displayImage(app.mDBConnector.Shops.getImg(data.get(position).shop_id), holder.img_shop, options);
					holder.tv_category.setText(data.get(position).categoryName);
				} catch (Exception ignored) {
				}
			}

			// Ask the listener for more data shortly before the end of the list
			if ((position == countData - 4) && (mClickListener != null)){
				mClickListener.onGetLast();
			}
		} catch (Exception ignored){
		}



		return convertView;
	}

	/**
	 * Loads categories_small/<id>.png from the app assets into the view, falling back to the
	 * launcher icon if the asset can't be opened.
	 */
	private void loadDataFromAsset(ImageView imageView, String category_ID) {
		try {
			InputStream ims = context.getAssets().open("categories_small/" + category_ID + ".png");
			Drawable d = Drawable.createFromStream(ims, null);

			imageView.setImageDrawable(d);
		}
		catch(IOException ex) {
			imageView.setImageResource(R.drawable.ic_launcher);
		}
	}

	/**
	 * Highlights only the first match of filterString in the title. The search runs on the
	 * lower-cased text, so a filter containing capitals never matches; for example, filter "sale"
	 * in "Big Sale" highlights characters 4 to 8.
	 */
	private void mySetText(TextView textView, String text){
		SpannableString spanString = new SpannableString(text);

		if (!filterString.equals("")){
			int pos = text.toLowerCase().indexOf(filterString);
			if (pos != -1){
				spanString.setSpan(new BackgroundColorSpan(Color.parseColor("#E1FA00")), pos, pos + filterString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(spanString);
	}

	/**
	 * Returns the live list the adapter reads, so changes made through it affect the rows shown.
	 */
	public ArrayList<DataDiscount> getList(){
		return data;
	}
	/**
	 * Appends to the current list in place without notifying, so the caller refreshes the view.
	 * Because data is the list that was passed in, the caller's own list grows too.
	 */
	public void addedArrayList(ArrayList<DataDiscount> arrayList){
		data.addAll(arrayList);
	}

	/**
	 * Empties the list in place, which also empties the list that was passed in, and then redraws.
	 */
	public void clear() {
        data.clear();
		notifyDataSetChanged();
    }


}
