/*
 * Fills a list with one row per DataShops entry, reusing the country row layout. Each row shows
 * the shop name, a logo fetched by URL through Universal Image Loader, and a check mark on the
 * shop whose id equals the active shop id passed to the constructor. Every row except the last has
 * a divider under it. Sizes and image display options are built once in the constructor and
 * applied when a row is first inflated; recycled rows carry them through the ViewHolder tag.
 * getSelectedIndex returns a position a few rows above the checked shop.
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
import com.tallerex.discounts.base.DataShops;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class AdapterRegions extends BaseAdapter {
	
	public ArrayList<DataShops> data;
	private Activity context;
	public LayoutInflater inflater;
	private int koef_padding;
	private int img_prew_height;
	private int img_checked_height;
	private int text_size_name;
	private App app;
	String filterString="";
	private DisplayImageOptions options;
	/**
	 * Id of the checked shop, fixed at construction. With the value 0, only a shop whose id is 0
	 * gets the mark.
	 */
	int activeShopId=0;
	
	/** Конструктор, в который мы будем передовать наши данные */
	public AdapterRegions(Activity a, ArrayList<DataShops> d, int active_shop_id) {
		app = (App) a.getApplicationContext();
		activeShopId=active_shop_id;
		context = a;
        data = d;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        
        koef_padding=app.koefHeight(0.010);
        img_prew_height=app.koefHeight(0.070);
        img_checked_height=app.koefHeight(0.047);
        text_size_name=app.koefHeight(0.029);
        
		// Shared by every row: a transparent placeholder while loading, and no_image for an empty
		// URI or a failed load. Images are cached in memory and on disk, downsampled by powers of
		// two, and shown with corners rounded at radius 10.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(android.R.color.transparent) // resource or drawable
		.showImageForEmptyUri(R.drawable.no_image) // resource or drawable
		.showImageOnFail(R.drawable.no_image) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.displayer(new RoundedBitmapDisplayer(10)) // rounded corners
		.build();
		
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
		// Recycled rows keep the padding, sizes and fonts set here; only the content below is
		// rebound for each position.
		if (convertView == null) {
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.item_contries, null);

			holder.ll_item = (LinearLayout) vi.findViewById(R.id.ll_item);
			// Unlike the country list, padding is applied on all four sides of the row.
			holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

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
		// logo must be non-null. An empty logo cancels a reused row's pending load, and the
		// placeholder is set directly so the old image of a reused row is replaced.
		if (!data.get(position).logo.equals("")) {
			ImageLoader.getInstance().displayImage(data.get(position).logo, holder.img_prew, options);
		} 
		else {
			ImageLoader.getInstance().cancelDisplayTask(holder.img_prew);
			holder.img_prew.setImageResource(R.drawable.no_image);
		}
		
		// Both branches set visibility, so a recycled row drops the mark of the shop it showed
		// before.
		if(data.get(position).id==activeShopId) {
			holder.img_checked.setVisibility(View.VISIBLE);
		}
		else {
			holder.img_checked.setVisibility(View.GONE);
		}
		
		// Only the last row hides its divider: with 3 shops, position 2 hides it, while positions
		// 0 and 1 show it.
		if(position>=getCount()-1){
			holder.line.setVisibility(View.GONE);
		}
		else{
			holder.line.setVisibility(View.VISIBLE);
		}
		
		return vi;
	}
	
	public void setFilterString(String value) {
		filterString=value;
	}
	
	
	/**
	 * Uses the same rule as the country list but matches by id. If the first shop whose id equals
	 * activeShopId is at index 5, the result is 2; at index 1 it is 0; with no match it is 0.
	 */
	public int getSelectedIndex() {
		int count=data.size();
		for (int i = 0; i < count; i++) {
			if(data.get(i).id==activeShopId) {
				int res=i-3;
				if(res<0) res=0;
				return res;
			}
		}
		return 0;
	}
}
