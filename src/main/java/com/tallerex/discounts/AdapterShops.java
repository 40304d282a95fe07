/*
 * Backs a shop list view by merging a pinned list of top shops, the current filtered shop list and
 * optional banner slots into one flat list, and binds each position to either a shop row or a web
 * banner row. updateArrayList rebuilds that flat list and a map of section headers keyed by
 * position, and getView reads both, so header positions and null banner slots must match what
 * getView later looks up. Row actions from the popup menu, map icon, region label and reviews
 * strip are partly handled here, with use and subscription flags saved through app.mDBConnector,
 * and are then forwarded to the OnMenuClickListener with the shop id.
 */
package com.tallerex.discounts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tallerex.discounts.base.DataShops;
import com.tallerex.discounts.interfaces.OnMenuClickListener;
import com.tallerex.discounts.utils.DownloadAndShortcutTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdapterShops extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<DataShops> data;
    /**
     * The list last passed to updateArrayList, held by reference; unlike data it has no top shops
     * or banner slots, so getCountOriginal counts only the filtered shops.
     */
    public ArrayList<DataShops> originalData;
    public Activity context;
    private App app;
    private OnMenuClickListener mClickListener = null;
    /**
     * Pixel sizes are computed once in the constructor by app.koefHeight from fixed factors and
     * applied to every newly inflated row; tv_section uses text_size_name minus 9 px.
     */
    private int koef_padding = 0;
    private int img_prew_height = 0;
    private int img_checked_height = 0;
    private int text_size_name = 0;
    private int k_img_rating_width = 0;
    private int text_size_comments = 0;
    private int text_size_discount = 0;
    /**
     * Section header text keyed by flat-list position; a row whose position is a key shows that
     * header, and every other row hides it.
     */
    HashMap<Integer, String> mySection;
    /**
     * Shops pinned to the start of the flat list; getView hides the popup menu icon for positions
     * below this list's size, so these rows must stay first in data.
     */
    public ArrayList<DataShops> topShopsArr;

    /**
     * Banner height is in pixels and banner width in density-independent units; both are appended
     * to the banner URL.
     */
    int banerHeigth;
    int banerWidth;


    /**
     * Banner URL prefixes keyed by the flat-list position where updateArrayList inserts a null
     * slot; getView turns those positions into web banner rows unless app.isRemoveBanner is set.
     */
    SparseArray<String> myBanersHtml;

    DisplayImageOptions options;


    /**
     * Order matters: mySection, context, data, topShopsArr and myBanersHtml must exist before
     * updateArrayList runs, because it clears or reads each of them; the inflater and options are
     * needed only later by getView.
     */
    public AdapterShops(Activity context, ArrayList<DataShops> retArr, DisplayImageOptions opt,
                        OnMenuClickListener mClickListener) {
        app = (App) context.getApplicationContext();
        this.koef_padding = app.koefHeight(0.005);
        this.img_prew_height = app.koefHeight(0.07);
        this.img_checked_height = app.koefHeight(0.042);
        this.text_size_name = app.koefHeight(0.03);
        this.k_img_rating_width = app.koefHeight(0.02);
        this.text_size_comments = app.koefHeight(0.016);
        this.text_size_discount = app.koefHeight(0.02);


        mySection = new HashMap<>();


        // Example: a 1080 px wide screen at density 3 is 360 dp wide, so getBanerHeight returns
        // 50, banerHeigth becomes 150 px and banerWidth becomes 360.
        float density = context.getResources().getDisplayMetrics().density;
        banerHeigth = (int) (getBanerHeight() * density);
        banerWidth = (int) (app.screenWidth / density);

        this.mClickListener = mClickListener;
        this.context = context;
        this.data = new ArrayList<>();
        this.topShopsArr = new ArrayList<>();
        myBanersHtml = new SparseArray<>();
        updateArrayList(retArr);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = opt;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    /**
     * Size of the list last given to updateArrayList, without top shops or banner slots.
     */
    public int getCountOriginal() {
        return this.originalData.size();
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
     * Position indexes the flat list, so it counts top shops and banner slots; the flag is saved
     * to the database and the list is rebound so the row's dimmed or normal colors update.
     */
    public void setUseStatus(int position, boolean status) {
        data.get(position).isUse = status;
        app.mDBConnector.Shops.setUseSatus(data.get(position).id, status);
        notifyDataSetChanged();
    }

    /**
     * Stores the subscription flag in memory and in the database without calling
     * notifyDataSetChanged; in this adapter isSigned is read only when the popup menu is rebuilt
     * on its next click.
     */
    public void setSubcribeStatus(int position, boolean status) {
        data.get(position).isSigned = status;
        app.mDBConnector.Shops.setSignedSatus(data.get(position).id, status);
	}

    /**
     * Lets callers fire a menu action for a row by flat-list position; the listener receives the
     * shop id rather than the position.
     */
    public void setMenuClick(int menuID, int position) {
        if (mClickListener != null) {
            mClickListener.onClick(menuID, data.get(position).id);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A position is a shop row unless banners are enabled and myBanersHtml has an entry there;
        // banner positions hold null in data and must not reach the shop-binding code below.
        if (app.isRemoveBanner || myBanersHtml.get(position) == null) {

            // Reuse is allowed only for views tagged with a ViewHolder; a recycled banner view has
            // no holder, so a new shop row is inflated instead.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder();


                convertView = inflater.inflate(R.layout.item_shop, null);

                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
                holder.ll_item.setPadding(koef_padding, koef_padding, 0, koef_padding);

                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);
                holder.tv_name.setPadding(koef_padding, 0, 0, 0);


                holder.tv_discounts = (TextView) convertView.findViewById(R.id.tv_discounts);
                holder.tv_discounts.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_discount);
                holder.tv_discounts.setPadding(koef_padding, 0, 0, 0);


                holder.tv_section = (TextView) convertView.findViewById(R.id.tv_section);
                holder.tv_section.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name - 9);
                holder.tv_section.setPadding(koef_padding, 0, 0, 0);


                holder.img_prew = (ImageView) convertView.findViewById(R.id.img_prew);
                holder.img_prew.getLayoutParams().height = img_prew_height;
                holder.img_prew.getLayoutParams().width = img_prew_height;

                holder.img_menu = (ImageView) convertView.findViewById(R.id.img_menu);
                holder.img_menu.getLayoutParams().height = img_checked_height;
                holder.img_menu.getLayoutParams().width = img_checked_height;


                holder.img_show_map = (ImageView) convertView.findViewById(R.id.img_show_map);
                holder.img_show_map.getLayoutParams().height = img_checked_height;
                holder.img_show_map.getLayoutParams().width = img_checked_height;

                holder.line = convertView.findViewById(R.id.line);


                holder.ll_comments = (LinearLayout) convertView.findViewById(R.id.ll_comments);
                holder.ll_comments.setPadding(koef_padding, 0, koef_padding, 0);

                holder.tv_comments = (TextView) convertView.findViewById(R.id.tv_comments);
                holder.tv_comments.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_comments);
                holder.tv_comments.setPadding(0, 0, koef_padding, 0);

                holder.tv_regions = (TextView) convertView.findViewById(R.id.tv_regions);
                holder.tv_regions.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_name);

                // Fonts are overridden once per inflated row, before the holder is stored, so
                // reused rows keep them.
                app.overrideFonts(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With three top shops, for example, position 0 shows the best-shops header and
            // position 3 shows the filter header.
            if (mySection.containsKey(position)) {
                holder.tv_section.setText(mySection.get(position));
                holder.tv_section.setVisibility(View.VISIBLE);
            } else {
                holder.tv_section.setVisibility(View.GONE);
            }


            // Any exception while binding is printed and swallowed, leaving the row with whatever
            // values were set before it.
            try {
                holder.tv_name.setText(data.get(position).name);
                holder.tv_discounts.setText(data.get(position).discounts + " " + context.getString(R.string.discounts_count));


                // Top shops occupy positions 0 to topShopsArr.size() - 1, and rows there get no
                // popup menu.
                if (position < topShopsArr.size()) {
                    holder.img_menu.setVisibility(View.GONE);
                } else {
                    holder.img_menu.setVisibility(View.VISIBLE);
                }

                if (data.get(position).reviews > 0) {
                    holder.ll_comments.setVisibility(View.VISIBLE);
                    holder.tv_comments.setText(context.getString(R.string.reviews) + ": " + data.get(position).reviews);
                } else {
                    holder.ll_comments.setVisibility(View.GONE);
                }


                // Grouped shops have names like Shop (North, South): the part before the first '('
                // goes to tv_name and the rest goes to tv_regions, where mySetText colors the text
                // inside the parentheses. Only a '(' after the first character splits the name.
                if (data.get(position).group_id > 0) {
                    String s = data.get(position).name;
                    int myPos = s.indexOf("(");
                    if (myPos > 0) {
                        holder.tv_name.setText(s.substring(0, myPos));
                        mySetText(holder.tv_regions, s.substring(myPos));

                    }

                    holder.tv_regions.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_regions.setVisibility(View.GONE);
                }


                if (data.get(position).isMap) {
                    holder.img_show_map.setVisibility(View.VISIBLE);
                } else {
                    holder.img_show_map.setVisibility(View.GONE);
                }


                // An empty logo string shows the placeholder drawable; otherwise the shared
                // ImageLoader loads the logo with the adapter's display options.
                if (!data.get(position).logo.equals("")) {
                    ImageLoader.getInstance().displayImage(data.get(position).logo, holder.img_prew, options);

                } else {
                    holder.img_prew.setImageResource(R.drawable.no_image);
                }

                // Listeners are set again on every bind so a recycled row acts on its current
                // position, which is captured as the final parameter.
                holder.img_menu.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        //Creating the instance of PopupMenu
                        PopupMenu popup = new PopupMenu(context, v);


                        // The menu is rebuilt on each click from the shop's current flags, so
                        // enable/disable and subscribe/unsubscribe each show the option opposite
                        // to the stored state.
                        if (data.get(position).isUse) {
                            // Item ids are the string resource ids of their titles, which lets the
                            // click handler below switch on R.string values.
                            popup.getMenu().add(0, R.string.shop_menu_disable, 0, context.getString(R.string.shop_menu_disable));
                        } else {
                            popup.getMenu().add(0, R.string.shop_menu_enable, 0, context.getString(R.string.shop_menu_enable));
                        }

                        if (data.get(position).isSigned) {
                            popup.getMenu().add(0, R.string.shop_menu_subcribe_del, 0, context.getString(R.string.shop_menu_subcribe_del));
                        } else {
                            popup.getMenu().add(0, R.string.shop_menu_subcribe, 0, context.getString(R.string.shop_menu_subcribe));
                        }

                        popup.getMenu().add(0, R.string.shop_menu_only_new, 0, context.getString(R.string.shop_menu_only_new));

                        popup.getMenu().add(0, R.string.shop_menu_show_map, 0, context.getString(R.string.shop_menu_show_map));

                        popup.getMenu().add(0, R.string.shop_menu_comments, 0, context.getString(R.string.shop_menu_comments));

                        // The region choice is offered only to grouped shops, matching the
                        // tv_regions label shown for them.
                        if (data.get(position).group_id > 0) {
                            popup.getMenu().add(0, R.string.shop_menu_select_region, 0, context.getString(R.string.shop_menu_select_region));
                        }

                        popup.getMenu().add(0, R.string.shop_menu_shortcut, 0, context.getString(R.string.shop_menu_shortcut));

                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Local handling runs first; then every item, including those with
                                // no case here, is forwarded to the listener with the shop id.
                                switch (item.getItemId()) {

                                    // Disabling dims this row directly instead of calling
                                    // notifyDataSetChanged; the toggle turns isUse from true to
                                    // false because this item is offered only when isUse is true,
                                    // and the new value is saved.
                                    case R.string.shop_menu_disable:
                                        holder.tv_name.setTextColor(Color.parseColor("#60cccccc"));
                                        holder.tv_discounts.setTextColor(Color.parseColor("#60cccccc"));
                                        holder.img_prew.setAlpha(0.5f);
                                        data.get(position).isUse = !data.get(position).isUse;
                                        app.mDBConnector.Shops.setUseSatus(data.get(position).id, data.get(position).isUse);
                                        break;

                                    // Mirror of the disable case: restores full color and opacity
                                    // and saves isUse as true.
                                    case R.string.shop_menu_enable:
                                        holder.tv_name.setTextColor(Color.parseColor("#000000"));
                                        holder.tv_discounts.setTextColor(Color.parseColor("#000000"));
                                        holder.img_prew.setAlpha(1f);
                                        data.get(position).isUse = !data.get(position).isUse;
                                        app.mDBConnector.Shops.setUseSatus(data.get(position).id, data.get(position).isUse);
                                        break;

                                    case R.string.shop_menu_subcribe_del:
                                        data.get(position).isSigned = false;
                                        app.mDBConnector.Shops.setSignedSatus(data.get(position).id, false);
					 break;

                                    case R.string.shop_menu_subcribe:
                                        data.get(position).isSigned = true;
                                        app.mDBConnector.Shops.setSignedSatus(data.get(position).id, true);
					break;

                                    // Starts a DownloadAndShortcutTask for this shop; the listener
                                    // is still notified afterwards like every other item.
                                    case R.string.shop_menu_shortcut:
                                        new DownloadAndShortcutTask(context, data.get(position)).execute();
                                        break;

                                }

                                if (mClickListener != null) {
                                    mClickListener.onClick(item.getItemId(), data.get(position).id);
                                }
                                // Returning false reports the click as not consumed by this
                                // listener.
                                return false;
                            }
                        });
									
                        popup.show(); //showing popup menu
                    }
                });

                // Each bind resets colors and logo opacity from isUse, since a recycled row may
                // carry a dimmed state from another shop.
                if (data.get(position).isUse == true) {
                    holder.tv_name.setTextColor(Color.parseColor("#000000"));
                    holder.tv_discounts.setTextColor(Color.parseColor("#000000"));
                    holder.img_prew.setAlpha(1f);
                } else {
                    holder.tv_name.setTextColor(Color.parseColor("#60cccccc"));
                    holder.tv_discounts.setTextColor(Color.parseColor("#60cccccc"));
                    holder.img_prew.setAlpha(0.5f);
                }


                // The divider under a row is hidden only for the last position.
                if (position >= getCount() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }

                // The map icon, region label and reviews strip send the same ids as their popup
                // menu items, so the listener handles both paths alike.
                holder.img_show_map.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick(R.string.shop_menu_show_map, data.get(position).id);
                        }
                    }
                });

                holder.tv_regions.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick(R.string.shop_menu_select_region, data.get(position).id);
                        }
                    }
                });


                holder.ll_comments.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick(R.string.shop_menu_comments, data.get(position).id);
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            // A recycled shop row cannot show a banner, so a banner view is inflated for it
            if (convertView == null || convertView.getTag() instanceof ViewHolder) {
                convertView = inflater.inflate(R.layout.item_banner, null);

                WebView webBanner = (WebView) convertView.findViewById(R.id.webBanner);

                webBanner.getLayoutParams().height = banerHeigth;


                // The banner URL is the stored prefix followed by size parameters; on the 1080 px,
                // density 3 screen that is the prefix plus width=360&height=150.
                webBanner.loadUrl(myBanersHtml.get(position)+ "width=" + banerWidth + "&height=" + banerHeigth);


            }
        }
        return convertView;
    }

    /**
     * Colors the characters strictly between the first '(' and the first ')' with my_orange and
     * leaves the parentheses uncolored, so (North, South) colors North, South; without both
     * characters the text is set plain.
     */
    private void mySetText(TextView myTV, String s) {
        int myPos1 = s.indexOf("(");
        int myPos2 = s.indexOf(")");


        if (myPos1 > -1 && myPos2 > -1) {
            Spannable spannableText = new SpannableString(s);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange));

            spannableText.setSpan(fcs, myPos1 + 1, myPos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            myTV.setText(spannableText);
        } else {
            myTV.setText(s);
        }
    }


    /**
     * Picks a banner height in dp from the screen width in dp: at least 728 gives 90, at least 468
     * gives 60, and anything narrower gives 50. A 480 dp wide screen, for example, gets 60.
     */
    private int getBanerHeight() {
        int h = 50;
        float widthDp = app.screenWidth / app.getResources().getDisplayMetrics().density;

        if (widthDp >= 728) h = 90;
        else if (widthDp >= 468) h = 60;
        else if (widthDp >= 320) h = 50;

        return h;
    }

    /**
     * Caches a shop row's child views; its presence as the tag also marks a view as a shop row
     * rather than a banner row.
     */
    public class ViewHolder {
        LinearLayout ll_item;
        TextView tv_name;
        TextView tv_discounts;
        TextView tv_comments;
        TextView tv_section;
        TextView tv_regions;
        ImageView img_prew;
        ImageView img_menu;
        ImageView img_show_map;
        LinearLayout ll_comments;
        View line;

    }


    /**
     * Rebuilds data in three parts (top shops, then the given list, then null banner slots) and
     * rebuilds mySection alongside, keyed by where each part starts. It does not call
     * notifyDataSetChanged itself.
     */
    public void updateArrayList(ArrayList<DataShops> retArr) {
        originalData = retArr;
        mySection.clear();
        data.clear();

        int pos = 0;


        // Example: three top shops and ten filtered shops put the best-shops header at 0 and the
        // filter header at 3, and give data 13 entries before banners.
        if (topShopsArr.size() > 0) {
            this.mySection.put(pos, context.getString(R.string.section_best));
            data.addAll(topShopsArr);
            pos += topShopsArr.size();
        }


        if (originalData.size() > 0) {

            // The header for the filtered part depends on the app's active fast filter; any other
            // filter id adds no header.
            switch (app.shopFastFilter) {

                case R.id.tv_fast_filter_all:
                    mySection.put(pos, context.getString(R.string.section_alphabetical));
                    break;

                case R.id.tv_fast_filter_last:
                    mySection.put(pos, context.getString(R.string.section_last_shops));
                    break;

                case R.id.tv_fast_filter_popular:
                    mySection.put(pos, context.getString(R.string.section_populars));
                    break;

                case R.id.tv_fast_filter_signed:
                    mySection.put(pos, context.getString(R.string.section_signed));
                    break;

            }

            data.addAll(originalData);


            // Banner keys are visited in ascending order and each null insert shifts later
            // entries, so a key counts positions after earlier banners are in place; a key at or
            // beyond the current size gets no slot.
            if (!app.isRemoveBanner)
                for (int i = 0; i < myBanersHtml.size(); i++) {

                    try {

                        if (data.size() > myBanersHtml.keyAt(i)) {
                            data.add(myBanersHtml.keyAt(i), null);
                        }
                    } catch (Exception e) {
                    }
                }
        }


    }


    /**
     * Takes the id as text; a string that does not parse as an int, or an id not among the top
     * shops, returns false.
     */
    public boolean isShopFromTop(String shopIDString) {

        try {
            int shopID = Integer.parseInt(shopIDString);

            for (DataShops d : topShopsArr) {
                if (d.id == shopID) return true;
            }
        } catch (Exception ign) {
        }

        return false;

    }


    /**
     * Copies the listed fields of d into every entry of data whose id equals shopID and skips null
     * banner slots, so a shop shown both among top shops and in the main list is updated in both
     * rows; the list is not renotified here.
     */
    public void updateShop(int shopID, DataShops d) {

        if (data == null) {
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).id == shopID) {
                data.get(i).id = d.id;
                data.get(i).name = d.name;
                data.get(i).country = d.country;
                data.get(i).discounts = d.discounts;
                data.get(i).group_id = d.group_id;
                data.get(i).isMap = d.isMap;
                data.get(i).logo = d.logo;
                data.get(i).reviews = d.reviews;

            }
        }
    }

}
