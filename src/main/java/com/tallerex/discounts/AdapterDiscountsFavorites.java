/*
 * Shows the user's favourite discounts, kept on disk as one serialized ArrayList in an app-private
 * file. The constructor loads them through updateArrayList and readFavoriteList, which sorts them
 * by app.discountOrderBy. Two lists are kept: dataOriginal holds every favourite, and data holds
 * the rows shown, which is either the same list or a filtered copy built by filterDATA. add and
 * delete change the lists in memory only, so writeFavoriteList must be called to save them.
 * getView dims rows whose id is missing from issetList and highlights the current filter text in
 * each title.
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

import com.facebook.FacebookSdk;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.sortDiscountByPriceAsc;
import com.tallerex.discounts.base.sortDiscountByPriceDesc;
import com.tallerex.discounts.base.sortDiscountByTitleAsc;
import com.tallerex.discounts.base.sortDiscountByTitleDesc;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class AdapterDiscountsFavorites extends BaseAdapter {
    /**
     * Name of the private file that readFavoriteList and writeFavoriteList open through
     * openFileInput and openFileOutput.
     */
    static final String FILE_RECORDS = "favorList.tmp";

    public Activity context;
    public LayoutInflater inflater;
    /**
     * The full favourites list; it is the list that gets saved and the source for filtering.
     */
    public ArrayList<DataDiscount> dataOriginal;
    /**
     * The rows shown. After updateArrayList it is the same object as dataOriginal; after
     * filterDATA it is a new list holding only the matches.
     */
    public ArrayList<DataDiscount> data;
    /**
     * Pixel sizes, set once in the constructor from screen fractions through app.koefHeight or
     * koefWidth, and applied in getView as COMPLEX_UNIT_PX values.
     */
    int koef_padding = 0;
    int k1_img_prew_height = 0;
    int text_size_name = 0;
    int text_size_price = 0;
    int text_size_currency = 0;
    int k0_img_discount_width = 0;
    int k0_img_shop_width = 0;
    int text_size_old_price = 0;
    /**
     * The lowercased query saved by filterDATA, which mySetText highlights; an empty string means
     * no highlight.
     */
    String filterString = "";
    /**
     * Ids of discounts that are still available. It is empty until setIssetList is called, so
     * until then issetAction is false for every row and every row is drawn as expired.
     */
    ArrayList<Integer> issetList = new ArrayList<Integer>();
    DisplayImageOptions options;
    /**
     * Initialised before the constructor body runs, so the koefHeight and koefWidth calls below
     * can use it.
     */
    private App app = (App) FacebookSdk.getApplicationContext();

    public AdapterDiscountsFavorites(Activity context, DisplayImageOptions options) {
        this.context = context;
        // Runs only after context is assigned, because readFavoriteList opens the file through
        // context.
        updateArrayList();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = options;
        koef_padding = app.koefHeight(0.005);
        k1_img_prew_height = app.koefHeight(0.25);
        text_size_name = app.koefHeight(0.027);
        text_size_price = app.koefHeight(0.030);
        text_size_currency = app.koefHeight(0.018);
        text_size_old_price = app.koefHeight(0.017);
        k0_img_discount_width = app.koefWidth(0.25);
        k0_img_shop_width = app.koefWidth(0.09);
    }

    /**
     * Reloads favourites from disk and clears any filter. It does not notify observers.
     */
    public void updateArrayList() {
        filterString = "";
        ArrayList<DataDiscount> tmp;

        tmp = readFavoriteList();

        if (dataOriginal != null) {
            // Clearing empties the old list object, so a reference obtained earlier through
            // getList ends up empty rather than stale.
            dataOriginal.clear();
        }
        if (data != null) {
            data.clear();
        }
        dataOriginal = tmp;
        // data now aliases dataOriginal, so a change to one shows in the other until filterDATA
        // replaces data.
        data = dataOriginal;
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
     * Checks membership against the full list, not the filtered one, with a linear scan that
     * relies on DataDiscount.equals.
     */
    public boolean isFaforite(DataDiscount dd) {
        for (int i = 0, len = dataOriginal.size(); i < len; i++) {
            if (dd.equals(dataOriginal.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated and sized only once; a recycled row gets its cached views back
        // from the tag.
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.item_discount_favorite, null);
            holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
            holder.ll_item.setPadding(koef_padding, koef_padding, koef_padding, koef_padding);

            holder.ll_price = (LinearLayout) view.findViewById(R.id.ll_price);
            holder.ll_price.setPadding(koef_padding, koef_padding, 0, 0);

            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);

            holder.tv_expired = (TextView) view.findViewById(R.id.tv_expired);
            holder.tv_expired.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);

            holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
            holder.tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_price);
            holder.tv_price.setPadding(koef_padding, 0, koef_padding, 0);

            holder.tv_old_price = (TextView) view.findViewById(R.id.tv_old_price);
            holder.tv_old_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_old_price);
            holder.tv_old_price.setPaintFlags(holder.tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.tv_category = (TextView) view.findViewById(R.id.tv_category);
            holder.tv_category.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_currency);

            holder.img_discount = (ImageView) view.findViewById(R.id.img_discount);
            holder.img_discount.setPadding(0, 0, koef_padding, 0);
            holder.img_discount.getLayoutParams().width = k0_img_discount_width;

            holder.img_shop = (ImageView) view.findViewById(R.id.img_shop);
            holder.img_shop.getLayoutParams().width = k0_img_shop_width;
            holder.img_shop.getLayoutParams().height = k0_img_shop_width;

            app.overrideFonts(view);
            view.setTag(holder);
            // The row's id is set to the current style value.
            view.setId(app.discoutStyle);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DataDiscount c = data.get(position);
        // discounts no longer present in the isset list are shown as expired
        if (!issetAction(c.id)) {
            holder.tv_expired.setVisibility(View.VISIBLE);
            holder.img_discount.setAlpha(0.3f);
        } else {
            holder.tv_expired.setVisibility(View.GONE);
            holder.img_discount.setAlpha(1f);
        }

        mySetText(holder.tv_name, c.title);

        // A price of zero hides the whole price block rather than showing a zero amount.
        if (c.price == 0){
            holder.ll_price.setVisibility(View.GONE);
        } else {
            holder.ll_price.setVisibility(View.VISIBLE);
            holder.tv_price.setText(app.formatPrice(c.price, c.currency));
        }

        // The strike-through old price is blanked when it is zero, so a recycled row does not keep
        // an earlier value.
        if (c.old_price == 0) {
            holder.tv_old_price.setText("");
        } else {
            holder.tv_old_price.setText(app.formatPrice(c.old_price, c.currency));
        }

        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(c.picture, holder.img_discount, options);

        // The shop logo, looked up by shop_id through app.mDBConnector, and the category name are
        // filled only when discoutStyle is 0.
        if (app.discoutStyle == 0) {
            holder.img_shop.setTag(data.get(position).shop_id);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage(app.mDBConnector.Shops.getImg(data.get(position).shop_id), holder.img_shop, options);

            holder.tv_category.setText(data.get(position).categoryName);
        }

        return view;
    }

    /**
     * Linear search of issetList. Comparing the Integer p with the int id unboxes p, so values are
     * compared, not object references.
     */
    private boolean issetAction(int id) {

        for (Integer p : issetList) {
            if (p == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lowercases the query, saves it for highlighting and rebuilds data from dataOriginal. An
     * entry is kept when its title or shop name contains the query, ignoring case; for example,
     * "pizza" keeps a title such as "Big Pizza Deal". An empty query keeps every entry, but in a
     * new list that no longer aliases dataOriginal.
     */
    public void filterDATA(String string) {
        string = string.toLowerCase();
        this.filterString = string;

        ArrayList<DataDiscount> filterList = new ArrayList<DataDiscount>();

        for (DataDiscount discount : dataOriginal) {
            if ((discount.title.toLowerCase().contains(string))
                    || (discount.shopName.toLowerCase().contains(string))) {
                filterList.add(discount);
            }
        }

        // From here on data is a separate list, which is why orderBy and delete act on both lists.
        data = filterList;

        notifyDataSetChanged();
    }

    /**
     * Loads categories_small/<path>.png from the assets and falls back to ic_launcher if the asset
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
     * The parameter is the text to show and hides the field of the same name. Only the first match
     * is highlighted, and a match is found only when the field is lower case, as filterDATA leaves
     * it. For example, with filter "sale" and text "Big SALE now", start is 4 and the span covers
     * characters 4 to 8.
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
     * Stores the text exactly as given, without lowercasing it or filtering again.
     */
    public void setFilterString(String string) {
        this.filterString = string;
    }

    /**
     * Codes 0 to 3 choose a comparator with the same mapping readFavoriteList uses, and any other
     * code leaves the order unchanged. Both lists are sorted because data may be a separate
     * filtered list; when they alias, the same list is simply sorted twice. Observers are not
     * notified.
     */
    public void orderBy(int orderBy) {
        switch (orderBy) {
            case 0:
                Collections.sort(dataOriginal, new sortDiscountByPriceAsc());
                Collections.sort(data, new sortDiscountByPriceAsc());
                break;
            case 1:
                Collections.sort(dataOriginal, new sortDiscountByPriceDesc());
                Collections.sort(data, new sortDiscountByPriceDesc());
                break;
            case 2:
                Collections.sort(dataOriginal, new sortDiscountByTitleAsc());
                Collections.sort(data, new sortDiscountByTitleAsc());
                break;
            case 3:
                Collections.sort(dataOriginal, new sortDiscountByTitleDesc());
                Collections.sort(data, new sortDiscountByTitleDesc());
                break;
        }
    }

    /**
     * Returns the live shown list, not a copy.
     */
    public ArrayList<DataDiscount> getList() {
        return data;
    }

    /**
     * Removes by equals from both lists without saving. When data and dataOriginal are the same
     * list and it holds two equal entries, the two calls remove both of them.
     */
    public void delete(DataDiscount discount) {

        try {
            data.remove(discount);
            dataOriginal.remove(discount);
        } catch (Exception ex) {
        }

        notifyDataSetChanged();
    }

    /**
     * Appends to the full list and then filters again with the saved query, so the new entry
     * appears only if it matches. It is not re-sorted and not saved.
     */
    public void add(DataDiscount discount) {

        try {
            dataOriginal.add(discount);
            filterDATA(this.filterString);
        } catch (Exception ex) {

        }

        notifyDataSetChanged();
    }

    /**
     * A missing or unreadable file is only printed, and the empty list made above is returned, so
     * the first launch starts with no favourites.
     */
    private ArrayList<DataDiscount> readFavoriteList() {
        ArrayList<DataDiscount> ar = new ArrayList<DataDiscount>();

        try (FileInputStream fileInputStream = context.openFileInput(FILE_RECORDS);
             ObjectInputStream is = new ObjectInputStream(fileInputStream)) {
            // Unchecked cast; the file holds the ArrayList that writeFavoriteList serialized.
            ar = (ArrayList<DataDiscount>) is.readObject();
        } catch (Exception e) {
            System.out.println(e);
        }

        // Uses the same order codes as orderBy; any other value keeps the stored order.
        switch (app.discountOrderBy) {
            case 0:
                Collections.sort(ar, new sortDiscountByPriceAsc());
                break;
            case 1:
                Collections.sort(ar, new sortDiscountByPriceDesc());
                break;
            case 2:
                Collections.sort(ar, new sortDiscountByTitleAsc());
                break;
            case 3:
                Collections.sort(ar, new sortDiscountByTitleDesc());
                break;
        }

        return ar;
    }

    /**
     * Overwrites the file with the full, unfiltered list. A failure is printed and otherwise
     * ignored.
     */
    public void writeFavoriteList() {

        try (FileOutputStream fileOutputStream = context.openFileOutput(FILE_RECORDS, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fileOutputStream)) {
            os.writeObject(dataOriginal);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Joins the ids of every favourite in list order, for example 3, 7 and 12 become "3,7,12";
     * with no favourites the result is an empty string.
     */
    public String getIdsString() {
        String out = "";

        for (DataDiscount t : dataOriginal) {
            out += t.id + ",";
        }

        if (!out.isEmpty()) {
            // Drops the trailing comma that the loop leaves after the last id.
            out = out.substring(0, out.length() - 1);
        }

        return out;
    }

    /**
     * Replaces the list of available ids and redraws, so the expired marks are updated.
     */
    public void setIssetList(ArrayList<Integer> issetList) {
        this.issetList = issetList;
        notifyDataSetChanged();
    }


    /**
     * Caches each row's child views in the row's tag so getView does not look them up again.
     */
    public class ViewHolder {
        LinearLayout ll_item;
        LinearLayout ll_price;

        TextView tv_name;
        TextView tv_expired;
        TextView tv_price;
        TextView tv_category;
        TextView tv_old_price;

        ImageView img_discount;
        ImageView img_shop;
    }

}
