/*
 * Backs a list or spinner of internet shops with one row per DataInternetShop, beginning with a
 * synthetic "all shops" entry that the constructor inserts through updateArrayList. getView and
 * getDropDownView both delegate to getCustomView, so the collapsed and dropdown rows look the
 * same. Sizes and paddings come from app.koefHeight and are applied only when a row is first
 * inflated. Text, the discount count and the logo are refreshed on every bind, because recycled
 * rows keep their earlier content.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.base.DataInternetShop;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdapterInetShop extends BaseAdapter {
	final String FILE_RECORDS = "favorList.tmp";
	private App app;
	public Activity context;
	public ArrayList<DataInternetShop> data;
	public LayoutInflater inflater;
	@SuppressWarnings("deprecation")
	private int koef_padding;
	private int img_prew_height;
	private int text_size_name;
	  
	DisplayImageOptions options;

	
	public AdapterInetShop(Activity context, ArrayList<DataInternetShop> array) {
		
		// The context must belong to an application whose class is App, or this cast throws.
		app=(App)context.getApplicationContext();
		
		koef_padding=app.koefHeight(0.005);
		img_prew_height = app.koefHeight(0.07);
		text_size_name=app.koefHeight(0.03);
		
		this.context = context;
		// Must run after this.context is set, because updateArrayList reads a string resource
		// through it.
		updateArrayList(array);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// One options object is shared by every row, so loading, empty-URI and failed loads all
		// show the same no_image placeholder.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_image) // resource or drawable
				.showImageForEmptyUri(R.drawable.no_image) // resource or drawable
				.showImageOnFail(R.drawable.no_image) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
	}

	// Prepends the "all shops" entry to the given list and uses it as the adapter data
	public void updateArrayList(ArrayList<DataInternetShop> array) {
		// This mutates the caller's list rather than a copy, so each call adds one more entry at
		// index 0. The entry's count of 0 makes getCustomView hide its discount line.
		array.add(0, new DataInternetShop(0, context.getString(R.string.all_shops), "http://media.example/test/json/shops/all_shops.png", 0));
		data = array;
	}
	

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		LinearLayout ll_item;
		TextView tv_name;
		TextView tv_discounts;
		ImageView img_prew;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	/**
	 * Views are reused through a ViewHolder kept in the tag, so findViewById and the sizing run
	 * once per inflated row and not on every scroll.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
		if (convertView == null) {
			holder = new ViewHolder();
			
			v = inflater.inflate(R.layout.item_internet_shop, null);
			holder.ll_item = (LinearLayout) v.findViewById(R.id.ll_item);
			holder.ll_item.setPadding(koef_padding, koef_padding, 0, koef_padding);
				
			holder.tv_name = (TextView) v.findViewById(R.id.tv_name);	
			holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
			holder.tv_name.setPadding(koef_padding, 0, 0, 0);
			
			holder.tv_discounts = (TextView) v.findViewById(R.id.tv_discounts);
			// The discount line is 15 px smaller than the name. If text_size_name is below 15, the
			// size given here is negative.
			holder.tv_discounts.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name-15);
			holder.tv_discounts.setPadding(koef_padding, 0, 0, 0);

			
			holder.img_prew = (ImageView) v.findViewById(R.id.img_prew);
			holder.img_prew.getLayoutParams().height = img_prew_height;
			holder.img_prew.getLayoutParams().width = img_prew_height;
			
			app.overrideFonts(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}
		
		holder.tv_name.setText(data.get(position).name);
		// Both branches set the visibility, because a recycled row may still be hidden or shown
		// from the item it last displayed.
		if (data.get(position).count==0){
			holder.tv_discounts.setVisibility(View.GONE);
		}else{
			holder.tv_discounts.setVisibility(View.VISIBLE);
			holder.tv_discounts.setText(data.get(position).count+" "+context.getString(R.string.discounts_count));
		}
		
		
		// An empty logo string skips the image loader and shows the placeholder. A null logo
		// throws here.
		if (!data.get(position).logo.equals("")){
			ImageLoader.getInstance().displayImage(data.get(position).logo, holder.img_prew, options);
		}else{
			holder.img_prew.setImageResource(R.drawable.no_image);
		}
		
		return v;
	}
	protected int selectedMerchantID = 0;
	

}
