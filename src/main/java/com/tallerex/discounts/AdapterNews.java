/*
 * Shows news items with a preview image, title, formatted date, a type-dependent background and an
 * optional "new" marker. The list starts empty, and updateArrayList replaces it without refreshing
 * the view. Sizes from app.koefHeight are applied once when a row is inflated, while every bind
 * rewrites the per-item fields. getlastDate exposes the dateLong of the first item.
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

import com.tallerex.discounts.base.DataNews;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterNews extends BaseAdapter {
	private App app;
	public Activity context;
	public ArrayList<DataNews> data;
	public LayoutInflater inflater;
	private DisplayImageOptions options;
	private int koef_padding;

	private int width_img_logo;
	private int text_size_title;
	private int text_size_date;
	private int width_img_new;

	public AdapterNews(Activity context, DisplayImageOptions options) {

		app = (App) context.getApplicationContext();
		koef_padding = app.koefHeight(0.01);
		width_img_logo = app.koefHeight(0.14);
		text_size_title = app.koefHeight(0.027);
		text_size_date = app.koefHeight(0.016);
		width_img_new = app.koefHeight(0.08);

		this.context = context;
		// Starting with an empty list lets getCount and getlastDate work before any data has
		// arrived.
		this.data = new ArrayList<DataNews>();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Image options come from the caller, so placeholder and caching behaviour are decided
		// outside this adapter.
		this.options = options;

	}

	public void updateArrayList(ArrayList<DataNews> dataNews) {
		this.data = dataNews;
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
		TextView tv_title;
		TextView tv_date;
		ImageView img_prew;
		ImageView img_new;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;

		if (convertView == null) {
			holder = new ViewHolder();

			v = inflater.inflate(R.layout.item_news, null);
			v.setPadding(koef_padding, koef_padding, koef_padding, 0);
			holder.ll_item = (LinearLayout) v.findViewById(R.id.ll_item);

			holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
			holder.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_title);
			holder.tv_title.setPadding(0, 0, koef_padding, 0);

			holder.tv_date = (TextView) v.findViewById(R.id.tv_date);
			holder.tv_date.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_date);
			holder.tv_date.setPadding(0, 0, koef_padding, 0);

			holder.img_prew = (ImageView) v.findViewById(R.id.img_prew);
			holder.img_prew.getLayoutParams().height = width_img_logo;
			holder.img_prew.getLayoutParams().width = width_img_logo;

			holder.img_new = (ImageView) v.findViewById(R.id.img_new);
			holder.img_new.setVisibility(View.GONE);
			holder.img_new.getLayoutParams().height = width_img_new;
			holder.img_new.getLayoutParams().width = width_img_new;

			app.overrideFonts(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		DataNews item;
		item=data.get(position);

		holder.tv_title.setText(item.title);

		holder.tv_date.setText(item.date);
		// A dateLong of 0 blanks the date, and any other value replaces the text set just above,
		// so item.date never stays visible.
		if (item.dateLong == 0){
			holder.tv_date.setText("");
		}else{
			// dateLong is in seconds
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
			// dateLong holds seconds and Date expects milliseconds, hence the multiplication by
			// 1000.
			Date date = new Date(item.dateLong*1000);
			holder.tv_date.setText(dateFormat.format(date));
		}

		// Only types 0, 1 and 2 set a background. Any other type keeps whatever background the
		// recycled row had before.
		switch (item.type){
			case 0:
				holder.ll_item.setBackgroundResource(R.drawable.bg_for_news_new);
				break;
			case 1:
				holder.ll_item.setBackgroundResource(R.drawable.bg_for_news_type1);
				break;
			case 2:
				holder.ll_item.setBackgroundResource(R.drawable.bg_for_news_type2);
		}
		if (item.isNew){
			holder.img_new.setVisibility(View.VISIBLE);
		}else{
			holder.img_new.setVisibility(View.GONE);
		}
		// Padding is set again on every bind after setBackgroundResource, because a background
		// drawable with its own padding can replace the view's padding.
		holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

		
		if (!data.get(position).image.isEmpty()){
			ImageLoader.getInstance().displayImage(data.get(position).image, holder.img_prew, options);
		}else{
			holder.img_prew.setImageResource(R.drawable.no_image);
		}

		return v;

	}
	/**
	 * Returns 0 both when the list is empty and when the first item has no date, so callers cannot
	 * tell these two cases apart.
	 */
	public long getlastDate(){
		if (getCount()>0) {
			return data.get(0).dateLong;
		}
		return 0;

	}

}
