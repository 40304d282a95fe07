/*
 * Backs a shop-name autocomplete. Its filter matches the typed text against a saved copy of all
 * shops and loads the matches into the adapter's own list. Each suggestion row shows the "go to
 * shop" text with the shop name and a rounded logo, and when a suggestion is picked the shop's
 * name is what the filter turns it into. setShopList swaps both the saved copy and the shown list.
 */
package com.tallerex.discounts;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.discounts.base.DataShops;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class AdapterFindShop extends ArrayAdapter<DataShops> {

    /**
     * Created with the adapter but reads tempItems and suggestions only when a query runs, so it
     * always searches the current snapshot.
     */
    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Picking a suggestion turns it into this text, the bare shop name.
            return ((DataShops) resultValue).name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each query fills a new suggestions list, so one still being published stays as it
            // is. A null constraint returns zero results, which leaves the shown list unchanged.
            if (constraint != null) {
                suggestions = new ArrayList<DataShops>();
                for (DataShops shop : tempItems) {
                    // Case-insensitive substring test; for example, typing "mar" matches a shop
                    // named "SuperMart".
                    if (shop.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(shop);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A result with zero matches leaves the current suggestions as they are, so a query
            // that finds nothing keeps showing the previous matches. Exceptions thrown here are
            // swallowed.
            try {
                List<DataShops> filterList = (ArrayList<DataShops>) results.values;
                if (results != null && results.count > 0) {
                    // clear and add change the list that super and items share, which is also what
                    // getView reads.
                    clear();
                    for (DataShops c : filterList) {
                        add(c);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {

            }
        }
    };
    private int text_size_name;
    private int koef_padding;
    private int img_prew_height;
    private Context context;
    /**
     * The same list object passed to super, so ArrayAdapter's clear and add change it and getView
     * sees the filtered contents.
     */
    private List<DataShops> items;
    private List<DataShops> suggestions;
    /**
     * A private copy that filtering reads from, so the full set survives when clear empties items.
     */
    private List<DataShops> tempItems;
    private DisplayImageOptions options;

    public AdapterFindShop(Context context, int resource, List<DataShops> items) {
        super(context, resource, items);
        App appDiscounts = (App) context.getApplicationContext();
        this.text_size_name = appDiscounts.koefHeight(0.026);
        this.koef_padding = appDiscounts.koefHeight(0.01);
        this.img_prew_height = appDiscounts.koefHeight(0.07);
        this.context = context;
        // drop a leading entry with a negative id
        try {
            // An empty list makes get(0) throw, and the catch below ignores it. The removal
            // changes the caller's list, which super also holds.
            if (items.get(0).id < 0) {
                items.remove(0);
            }
        } catch (Exception ex) {
        }
        this.items = items;
        tempItems = new ArrayList<DataShops>(items);
        suggestions = new ArrayList<DataShops>();

        // Shows no_image while loading or on failure, caches nothing, downsamples by powers of two
        // and rounds the corners with radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is recycled; sizes and padding are set again on
        // every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_autocomplete_shop, parent, false);
        }
        DataShops shop = items.get(position);
        if (shop != null) {

            TextView lblName = (TextView) convertView
                    .findViewById(R.id.tv_name);
            lblName.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
            lblName.setPadding(koef_padding, 0, 0, 0);

            // Every "#" in the go_to_shop string is replaced by the shop name.
            lblName.setText(context.getString(R.string.go_to_shop).replace("#", shop.name));

            View ll_item = convertView
                    .findViewById(R.id.ll_item);
            ll_item.setPadding(koef_padding, koef_padding, 0, koef_padding);

            ImageView img = (ImageView) convertView
                    .findViewById(R.id.img_prew);
            img.getLayoutParams().height = img_prew_height;
            img.getLayoutParams().width = img_prew_height;
            // An empty logo address shows no_image without starting a load.
            if (!shop.logo.equals("")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                        .displayImage(shop.logo, img, options);
            } else {
                img.setImageResource(R.drawable.no_image);
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Shows the new list and resets the filter snapshot to it.
     */
    public void setShopList(List<DataShops> shopList) {
        // The copy is taken before clear, because when shopList is the adapter's own backing list,
        // clearing first would empty it.
        tempItems = new ArrayList<>(shopList);
        clear();
        addAll(tempItems);
        // Starts a fresh suggestions list so no matches from the previous shop set remain.
        suggestions = new ArrayList<>();
        notifyDataSetChanged();
    }
}
