/*
 * Lists the user's shops and shows signed ones with an orange background and a check mark. The
 * list can be narrowed by a case-insensitive name search. dataOriginal keeps the full list, and
 * data is what the view shows: either the same list or a filtered copy built by filterDATA.
 * filterString is shared between filterDATA and mySetText so that the matched part of each name is
 * coloured. setSignedStatus writes the change to the database before updating the in-memory items
 * and refreshing.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.base.DataShops;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class AdapterMySignups extends BaseAdapter {

	     /**
	      * An empty value means no filter is active, and mySetText then shows plain names.
	      */
	     String filterString = "";

	     private App app;
	     private int koef_img_logo_heigth;
	     private int koef_padding;
	     private int koef_img_checked_heigth;
	     private int text_size_name;

	public Activity context;
	public ArrayList<DataShops> data;
	public ArrayList<DataShops> dataOriginal;
	public LayoutInflater inflater;
	DisplayImageOptions options;

	public AdapterMySignups(Activity context, ArrayList<DataShops> array) {
        
		app = (App) context.getApplicationContext();
		koef_img_logo_heigth = app.koefHeight(0.055);
		koef_padding = app.koefHeight(0.005);
		koef_img_checked_heigth = app.koefHeight(0.03);
		text_size_name = app.koefHeight(0.029);

		this.context = context;
		this.data = array;
		this.dataOriginal = array;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This overrides the two assignments above with the same list and also clears any filter.
		updateArrayList(array);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent) // resource or drawable
				.showImageForEmptyUri(R.drawable.no_image) // resource or drawable
				.showImageOnFail(R.drawable.no_image) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new RoundedBitmapDisplayer(10))
				.build();
		}

	/**
	 * Replaces both lists and drops the filter without calling notifyDataSetChanged, so the caller
	 * has to refresh the view.
	 */
	public void updateArrayList(ArrayList<DataShops> array) {
		this.filterString  = "";
		this.dataOriginal = array;
		this.data = dataOriginal;
	}

	@Override
	public int getCount() {
		return this.data.size();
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
		LinearLayout ll_root;
		ImageView img_logo;
		ImageView img_checked;
		TextView tv_name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;

		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.item_my_signup, null);

			holder.ll_root = (LinearLayout) v.findViewById(R.id.ll_root);
			holder.ll_root.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

			holder.tv_name = (TextView) v.findViewById(R.id.tv_name);
			holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_name);
			holder.tv_name.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

			holder.img_logo = (ImageView) v.findViewById(R.id.img_logo);
			holder.img_logo.getLayoutParams().height = koef_img_logo_heigth;
			holder.img_logo.getLayoutParams().width = koef_img_logo_heigth;

			holder.img_checked = (ImageView) v.findViewById(R.id.img_checked);
			holder.img_checked.getLayoutParams().height = koef_img_checked_heigth;
			holder.img_checked.getLayoutParams().width = koef_img_checked_heigth;

			app.overrideFonts(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

        // Load logo if present, else show the placeholder.
		if (!data.get(position).logo.equals("")) {
			ImageLoader.getInstance().displayImage(data.get(position).logo, holder.img_logo, options);
		} else {
			holder.img_logo.setImageResource(R.drawable.no_image);
		}

		mySetText(holder.tv_name, data.get(position).name);

		// Background and check visibility are set in both branches so that a recycled row does not
		// keep another shop's signed look.
		if (data.get(position).isSigned){
			holder.ll_root.setBackgroundResource(R.color.my_orange);
			holder.img_checked.setVisibility(View.VISIBLE);
		}else{
			holder.ll_root.setBackgroundResource(android.R.color.transparent);
			// INVISIBLE rather than GONE keeps the check's space, so names stay aligned whether or
			// not a shop is signed.
			holder.img_checked.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	public void filterDATA(String strValue)
	{

		// Save the latest value entered by user
		strValue = strValue.toLowerCase();
		this.filterString =  strValue;
		/** Create array for storing filtered data */
		ArrayList<DataShops> filteredDATA = new ArrayList<DataShops>();

			/** Store filtered data */
			for(DataShops dataShops : this.dataOriginal) {
				// Matching always starts from dataOriginal, so a shorter query widens the result
				// again. An empty query matches every shop, because contains("") is true.
				if (dataShops.name.toLowerCase().contains(strValue)) {
					filteredDATA.add(dataShops);
				}
			}

		// The filtered list holds the same DataShops objects as dataOriginal, so changes made to
		// an item through one list show in the other.
		this.data = filteredDATA;

		/** Notify Adapter about data changes and refresh View */
		notifyDataSetChanged();
	}

	private void mySetText(TextView tv_name, String name) {
		if (!this.filterString.isEmpty()) {
			Spannable wordToSpan = new SpannableString(name);
			// Only the first occurrence is coloured. For example, with filter "sh" and name "Big
			// Shop", indexOf on "big shop" gives 4, and characters 4 to 6 ("Sh") are coloured.
			int position = name.toLowerCase().indexOf(this.filterString);
			if (position != -1) {
				wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#E1FA00")), position, position + this.filterString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			tv_name.setText(wordToSpan);
		}else{
			tv_name.setText(name);
		}

	}

	public void setSignedStatus(int id, boolean isSigned){
		// The database is updated first. The loops then update every item with this id in both
		// lists, so the change survives a later filterDATA call that rebuilds data from
		// dataOriginal.
		app.mDBConnector.Shops.setSignedSatus(id, isSigned);
			for (int i = dataOriginal.size() - 1; i >= 0; i--) {
				if (dataOriginal.get(i).id == id){
					dataOriginal.get(i).isSigned = isSigned;
				}
			}
			for (int i = data.size() - 1; i >= 0; i--) {
				if (data.get(i).id == id){
					data.get(i).isSigned = isSigned;
				}
			}

		notifyDataSetChanged();
	}

}
