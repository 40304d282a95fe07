/*
 * Spinner adapter that shows the title of each DataSpinerPair in a padded row, with text and
 * padding sized by the app's scaling helpers. The closed spinner and its dropdown share
 * getCustomView, but only the closed view gets a maximum text width. getPositionById maps a stored
 * id back to a spinner position.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.base.DataSpinerPair;

import java.util.ArrayList;

public class AdapterSpinnerFilter extends BaseAdapter {

	protected int selectedMerchantID =0;

	public LayoutInflater inflater;
	public ArrayList<DataSpinerPair> data;
	public Activity context;
	private App app;
	private int koef_padding;
	private int text_size_name;
	private int maxWidth;

	


	
	public AdapterSpinnerFilter(Activity context, ArrayList<DataSpinerPair> retArr) {
		app = (App) context.getApplicationContext();
		this.koef_padding = app.koefHeight(0.005);
		this.text_size_name = app.koefHeight(0.023);
		this.maxWidth = app.koefWidth(0.39);
		
		this.context = context;
		// The caller's list is kept by reference, not copied.
		this.data = retArr;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The width cap is applied on every closed-view bind after getCustomView, so long titles are
	 * limited to maxWidth there; getDropDownView does not set it.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = getCustomView(position, convertView, parent);
		TextView tv = (TextView)v.findViewById(R.id.tv_cat);
		tv.setMaxWidth(maxWidth);
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Rows are reused through the ViewHolder tag, so padding, text size and fonts are set only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_spinner_filter, null);
			
			
			holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
			holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
			
			holder.tv_cat = (TextView) convertView.findViewById(R.id.tv_cat);
			holder.tv_cat.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
			holder.tv_cat.setPadding(koef_padding, koef_padding, 0, koef_padding);
			
			app.overrideFonts(convertView);
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_cat.setText(data.get(position).title);

		return convertView;
	}

	/**
	 * Returns the first position whose id matches; an unknown id falls back to position 0, the
	 * first entry.
	 */
	public int getPositionById(int ID) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).id == ID) {
				return i;
			}
		}
		return 0;
	}

	public class ViewHolder {
		LinearLayout ll_item;
		TextView tv_cat;
	}


}
