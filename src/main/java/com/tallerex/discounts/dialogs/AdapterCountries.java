/*
 * Fills a list with one row per DataContry entry. Each row shows the entry's name, an image loaded
 * through App by the entry's code, and a check mark when the code equals app.selectedCountry.
 * Every row except the last has a divider under it. Sizes are computed once in the constructor and
 * applied only when a row view is first inflated; recycled rows keep them through the ViewHolder
 * tag. getSelectedIndex returns a position a few rows above the checked entry.
 */
package com.tallerex.discounts.dialogs;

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

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataContry;

import java.util.ArrayList;

public class AdapterCountries extends BaseAdapter {
	
	/**
	 * The list is held by reference and read on every getView call, so changes to it appear once
	 * the list redraws.
	 */
	public ArrayList<DataContry> data;
	public Activity context;
	public LayoutInflater inflater;
	int koef_padding=0;
	int img_prew_height=0;
	int img_checked_height=0;
	int text_size_name=0;
	private App app;
	String filterString="";
	
	/** Конструктор, в который мы будем передовать наши данные */
	public AdapterCountries(Activity a, ArrayList<DataContry> d) {
		app = (App) a.getApplication();
		context = a;
        data = d;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        
        // Pixel sizes from app.koefHeight for fixed fractions. The text size is later applied with
        // COMPLEX_UNIT_PX, so it is in pixels.
        koef_padding=app.koefHeight(0.010);
        img_prew_height=app.koefHeight(0.080);
        img_checked_height=app.koefHeight(0.047);
        text_size_name=app.koefHeight(0.029);
        
	}
	
	
	/**
	 * Only swaps the backing list; rows change once the caller calls notifyDataSetChanged.
	 */
	public void updateArrayList(ArrayList<DataContry> value) {
		data=value;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		TextView tv_name;
		LinearLayout ll_item;
		ImageView img_prew;
		ImageView img_checked;
		View line;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final ViewHolder holder;
		// A row is inflated and sized only when no recycled view is given. Otherwise the holder
		// saved with setTag is reused, so sizing and fonts are not redone.
		if (convertView == null) {
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.item_contries, null);

			holder.ll_item = (LinearLayout) vi.findViewById(R.id.ll_item);
			holder.ll_item.setPadding(koef_padding, 0, koef_padding, 0);

			holder.tv_name = (TextView) vi.findViewById(R.id.tv_name);
			holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
			holder.tv_name.setPadding(koef_padding, 0, 0, 0);
			
			holder.img_prew = (ImageView) vi.findViewById(R.id.img_prew);
			holder.img_prew.getLayoutParams().height=img_prew_height;
			holder.img_prew.getLayoutParams().width=img_prew_height;
			
			holder.img_checked = (ImageView) vi.findViewById(R.id.img_checked);
			holder.img_checked.getLayoutParams().height=img_checked_height;
			holder.img_checked.getLayoutParams().width=img_checked_height;
			
			holder.line = vi.findViewById(R.id.line);

			app.overrideFonts(vi);
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		holder.tv_name.setText(data.get(position).name);
		
		// Every entry's code must be non-null. Both branches set visibility because a recycled row
		// may still show the mark of an earlier entry.
		if(data.get(position).code.equals(app.selectedCountry)) {
			holder.img_checked.setVisibility(View.VISIBLE);
		}
		else {
			holder.img_checked.setVisibility(View.GONE);
		}
		
		// Only the last row hides its divider: with 5 items, position 4 gives 4 >= 4 and hides it,
		// while positions 0 to 3 show it.
		if(position>=getCount()-1){
			holder.line.setVisibility(View.GONE);
		}
		else{
			holder.line.setVisibility(View.VISIBLE);
		}
		
		app.loadDataFromAsset(holder.img_prew, data.get(position).code);
		
		return vi;
	}
	
	public void setFilterString(String value) {
		filterString=value;
	}
	
	
	/**
	 * Returns the index three rows before the first entry matching app.selectedCountry, clamped at
	 * 0. A match at 7 gives 4, a match at 2 gives 0, and no match also gives 0.
	 */
	public int getSelectedIndex() {
		int count=data.size();
		for (int i = 0; i < count; i++) {
			if(data.get(i).code.equals(app.selectedCountry)) {
				int res=i-3;
				if(res<0) res=0;
				return res;
			}
		}
		return 0;
	}
}
