/*
 * Displays discounts that are passed in through updateArrayList; the adapter never loads data
 * itself. Each row shows the merchant, the description, an optional coupon code, and either the
 * old and sale prices or a percent-off badge, with the logo loaded through Universal Image Loader.
 * A row is inflated again whenever its id, which records the style it was built for, differs from
 * app.discoutStyle, so changing the style rebuilds rows rather than reusing old ones.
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

import com.tallerex.discounts.base.DataDiscountIntenet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AdapterDiscountsInternet extends BaseAdapter {
    public Activity context;
    public LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until the first updateArrayList call.
     */
    public ArrayList<DataDiscountIntenet> data;
    /**
     * Query that mySetText highlights; set only through setFilterString.
     */
    private String filterString = "";
    /**
     * Pixel sizes worked out once in the constructor from screen fractions and used as
     * COMPLEX_UNIT_PX in getView.
     */
    private int koef_padding;
    private int width_img_logo;
    private int width_img_marker;
    private int text_size_shop;
    private int text_size_price;
    private int text_size_desk;
    private App app;
    private DisplayImageOptions options;

    public AdapterDiscountsInternet(Activity context) {
        app = (App) context.getApplicationContext();
        this.context = context;
        data = new ArrayList<DataDiscountIntenet>();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        koef_padding = app.koefHeight(0.01);
        width_img_logo = app.koefWidth(0.2);
        width_img_marker = app.koefWidth(0.025);

        text_size_shop = app.koefHeight(0.029);
        text_size_price = app.koefHeight(0.032);
        text_size_desk = app.koefHeight(0.022);

        // Shows a transparent placeholder while loading and no_image for an empty address or a
        // failed load. Images are cached in memory only.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();
    }


    /**
     * Keeps the caller's list itself, without copying it, and redraws.
     */
    public void updateArrayList(ArrayList<DataDiscountIntenet> tmp) {
        data = tmp;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int index) {
        return data.get(index);
    }


    /**
     * The row position serves as its id.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder = null;

        // the row's id holds the style it was inflated for; reuse only on a match
        if (view == null || view.getId() != app.discoutStyle) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_internet_discount, null);

            holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
            holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);


            holder.ll_price = (LinearLayout) view.findViewById(R.id.ll_price);
            holder.ll_price.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

            holder.ll_text = (LinearLayout) view.findViewById(R.id.ll_text);
            holder.ll_text.setPadding(koef_padding, 0, 0, 0);

            holder.tv_shop = (TextView) view.findViewById(R.id.tv_shop);
            holder.tv_shop.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_shop);

            holder.tv_desk = (TextView) view.findViewById(R.id.tv_desk);
            holder.tv_desk.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_desk);

            holder.tv_coupon = (TextView) view.findViewById(R.id.tv_coupon);
            holder.tv_coupon.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_desk);

            holder.tv_old_price = (TextView) view.findViewById(R.id.tv_old_price);
            // The old price is drawn 3 px smaller than the sale price.
            holder.tv_old_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price - 3);
            holder.tv_old_price.setPaintFlags(holder.tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
            holder.tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price);

            holder.tv_discount = (TextView) view.findViewById(R.id.tv_discount);
            holder.tv_discount.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price);


            holder.img_logo = (ImageView) view.findViewById(R.id.img_logo);
            holder.img_logo.getLayoutParams().width = width_img_logo;

            holder.img_marker = (ImageView) view.findViewById(R.id.img_marker);
            holder.img_marker.getLayoutParams().width = width_img_marker;

            view.setTag(holder);
            // Records the style this row was built for, which the reuse test above compares.
            view.setId(app.discoutStyle);

            // Fonts are replaced once per inflated row, not on each bind.
            app.overrideFonts(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DataDiscountIntenet c = data.get(position);

        holder.tv_shop.setText(c.merchant);
        holder.tv_desk.setText(c.description);

        // An empty coupon code hides the coupon line. The code must not be null, because isEmpty
        // is called on it.
        if (c.coupon_code.isEmpty()) {
            holder.tv_coupon.setVisibility(View.GONE);
        } else {
            holder.tv_coupon.setVisibility(View.VISIBLE);
            // The localized "coupon" label, a space, then the code.
            holder.tv_coupon.setText(context.getString(R.string.coupon) + " " + c.coupon_code);
        }

        // Both prices always get a "$" prefix; no currency field is read here.
        holder.tv_old_price.setText("$" + c.price);
        holder.tv_price.setText("$" + c.priceSale);
        holder.tv_discount.setText("-" + c.percentOff + "%");

        // An empty logo address shows no_image straight away instead of starting a load.
        if (!c.logo.isEmpty()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage(data.get(position).logo, holder.img_logo, options);
        } else {
            holder.img_logo.setImageResource(R.drawable.no_image);
        }


        // A sale price of zero shows only the percent badge; otherwise the badge is hidden and
        // both prices are shown. For example, price 50, priceSale 0 and percentOff 20 shows only
        // "-20%".
        if (c.priceSale == 0) {
            holder.tv_old_price.setVisibility(View.GONE);
            holder.tv_price.setVisibility(View.GONE);
            holder.tv_discount.setVisibility(View.VISIBLE);
        } else {
            holder.tv_old_price.setVisibility(View.VISIBLE);
            holder.tv_price.setVisibility(View.VISIBLE);
            holder.tv_discount.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Loads categories_small/<path>.png from the assets, falling back to ic_launcher if the asset
     * cannot be opened.
     */
    private void loadDataFromAsset(ImageView image, String path) {
        try {
            InputStream inputStream = context.getAssets()
                    .open("categories_small/" + path + ".png");
            Drawable d = Drawable.createFromStream(inputStream, null);
            image.setImageDrawable(d);
        } catch (IOException ex) {
            image.setImageResource(R.drawable.ic_launcher);
        }
    }


    /**
     * The parameter is the text to show and hides the field. The first case-insensitive match of a
     * lowercase query gets a yellow background.
     */
    private void mySetText(TextView text, String filterString) {
        SpannableString ss = new SpannableString(filterString);

        if (!this.filterString.equals("")) {
            int start = filterString.toLowerCase().indexOf(this.filterString);
            if (start != -1) {
                ss.setSpan(new BackgroundColorSpan(Color.parseColor("#E1FA00")), start, start
                        + this.filterString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        text.setText(ss);
    }

    /**
     * Stores the query exactly as given; nothing refilters or redraws.
     */
    public void setFilterString(String string) {
        this.filterString = string;
    }


    /**
     * Cached child views of one row, kept in the row's tag.
     */
    public class ViewHolder {
        LinearLayout ll_item;
        LinearLayout ll_price;
        LinearLayout ll_text;

        TextView tv_shop;
        TextView tv_desk;
        TextView tv_old_price;
        TextView tv_price;
        TextView tv_discount;
        TextView tv_coupon;

        ImageView img_logo;
        ImageView img_marker;
    }
}
