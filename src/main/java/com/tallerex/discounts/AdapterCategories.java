/*
 * Binds a list of categories to rows that show each name with a check icon. Child categories are
 * indented, and categories not in use are greyed out. Tapping the icon flips the item's isUse flag
 * in the shared list, saves it through app.mDBConnector for app.selectedCountry and recolours the
 * row at once. Sizes come from the App's koefHeight values, computed once in the constructor and
 * applied when a row is first inflated.
 */
package com.tallerex.discounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.base.DataCategory;

import java.util.ArrayList;

public class AdapterCategories extends BaseAdapter {
	public Activity context;
	public ArrayList<DataCategory> data;
	public LayoutInflater inflater;

	private App app;
	private int koef_padding;
	private int img_checked_height;
	private int text_size_name;

	/**
	 * Measures are fixed here, so every row inflated later uses the same padding, icon size and
	 * pixel text size.
	 */
	public AdapterCategories(Activity context, ArrayList<DataCategory> s_data){
		app = (App)context.getApplicationContext();
		this.context = context;
		data = s_data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		koef_padding = app.koefHeight(0.008);
		img_checked_height = app.koefHeight(0.055);
		text_size_name = app.koefHeight(0.026);
	}

	/**
	 * Replaces the list reference and has the list view redraw from the new list.
	 */
	public void updateArrayList(ArrayList<DataCategory> s_data) {
		data = s_data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int location) {
		return data.get(location);
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is inflated, not each time
	 * it is reused.
	 */
	public class ViewHolder {
		final LinearLayout ll_item;
		final TextView tv_name;
		final ImageView img_checked;
		final View line;

		public ViewHolder(LinearLayout ll_item, TextView tv_name, ImageView img_checked, View line) {
			this.ll_item = ll_item;
			this.tv_name = tv_name;
			this.img_checked = img_checked;
			this.line = line;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// New rows get sizes and fonts applied once; a reused row keeps them and only has its data
		// rebound below.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_category, null);
			LinearLayout ll_item = (LinearLayout)convertView.findViewById(R.id.ll_item);
			ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);
			TextView tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
			tv_name.setPadding(koef_padding, 0, 0, 0);
			ImageView img_checked = (ImageView)convertView.findViewById(R.id.img_checked);
			img_checked.setPadding(koef_padding, 0, koef_padding, 0);
			img_checked.getLayoutParams().height = img_checked_height;
			img_checked.getLayoutParams().width = img_checked_height;
			View line = convertView.findViewById(R.id.line);

			// Получаем внутренне описания элемента (шрифты)
			app.overrideFonts(convertView);
			holder = new ViewHolder(ll_item, tv_name, img_checked, line);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Child categories (parentID above 0) are indented with six leading spaces.
		if (data.get(position).parentID > 0){
			holder.tv_name.setText("      " + data.get(position).name);
		} else {
			holder.tv_name.setText(data.get(position).name);
		}
		holder.img_checked.setImageResource(data.get(position).isUse ? R.drawable.checked : R.drawable.checked_off);
		holder.tv_name.setTextColor(Color.parseColor(data.get(position).isUse ? "#000000" : "#cccccc"));

		// A new listener is set on every bind so a recycled row acts on its current position, not
		// the one it was first built for.
		holder.img_checked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Mutates the item in place, then persists the new state; the row views are then
				// updated directly rather than through notifyDataSetChanged.
				data.get(position).isUse = !data.get(position).isUse;
				app.mDBConnector.Categories.setUseSatus(app.selectedCountry, data.get(position).id, data.get(position).isUse);

				if (data.get(position).isUse) {
					holder.img_checked.setImageResource(R.drawable.checked);
					holder.tv_name.setTextColor(Color.parseColor("#000000"));
				} else{
					holder.img_checked.setImageResource(R.drawable.checked_off);
					holder.tv_name.setTextColor(Color.parseColor("#cccccc"));
				}
			}
		});

		// Hides the divider under the last row; with 5 items only position 4 hides it.
		if (position >= getCount()-1){
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		return convertView;
	}


}
