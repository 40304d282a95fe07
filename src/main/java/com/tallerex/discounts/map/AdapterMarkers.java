/*
 * List adapter that shows marker addresses, each with a colored distance badge and a compass
 * arrow. The constructor computes pixel sizes once from App, and getView applies them only to
 * newly inflated rows. setMyLocation fills in each DataMarkers' distance and bearing from the
 * given location and reorders the list. getView then formats each distance into bands. After
 * updateArrayList, call setMyLocation and then notifyDataSetChanged, because neither method
 * refreshes the list on its own.
 */
package com.tallerex.discounts.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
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
import com.tallerex.discounts.base.SortMarkersByDistance;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;

public class AdapterMarkers extends BaseAdapter {

    public LayoutInflater inflater;
    public Activity context;
    public ArrayList<DataMarkers> data;
    private DisplayImageOptions options;
    /**
     * While true, every row shows the unknown-distance text on a red badge, whatever distance the
     * items hold.
     */
    private boolean isMyLocationNull = false;
    private int koef_padding, width_img_compass;
    private int text_size_title, text_size_date, width_distance;
    private App app;

    public AdapterMarkers(Activity activity) {
        app = (App) activity.getApplicationContext();
        // Sizes come from App.koefHeight and App.koefWidth with fixed factors and are reused for
        // every row.
        koef_padding = app.koefHeight(0.01);
        width_img_compass = app.koefHeight(0.035);
        text_size_title = app.koefHeight(0.021);
        text_size_date = app.koefHeight(0.022);
        width_distance = app.koefWidth(0.2);

        this.context = activity;
        this.data = new ArrayList<>();
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image).cacheInMemory(true)
                .cacheOnDisk(false).build();
    }

    /**
     * Only swaps the list reference. It does not compute distances or notify the view.
     */
    public void updateArrayList(ArrayList<DataMarkers> data) {
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the row id, so ids change whenever setMyLocation reorders the
        // list.
        return position;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Sizing, padding and fonts are applied only when a row is inflated. Recycled rows keep
        // them and get their ViewHolder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_markers, null);
            holder = new ViewHolder();

            holder.ll_distance = convertView.findViewById(R.id.ll_distance);
            holder.ll_distance.getLayoutParams().width = width_distance;

            holder.ll_item = convertView.findViewById(R.id.ll_item);
            holder.ll_item.setPadding(0, koef_padding, koef_padding, koef_padding);

            holder.tv_title = convertView.findViewById(R.id.tv_title);
            // The sizes are already pixel values, so COMPLEX_UNIT_PX stops any further scaling.
            holder.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_title);
            holder.tv_title.setPadding(koef_padding, 0, 0, 0);

            holder.tv_distance = convertView.findViewById(R.id.tv_distance);
            holder.tv_distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_date);

            holder.img_compass = convertView.findViewById(R.id.img_compass);
            holder.img_compass.getLayoutParams().height = width_img_compass;
            holder.img_compass.getLayoutParams().width = width_img_compass;

            app.overrideFonts(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataMarkers obj = data.get(position);

        holder.tv_title.setText(obj.Adress);

        // The bands are: under 1000 m in whole meters, green; 1000 to 5000 m in km, green; 5000 to
        // 100000 m in km, yellow; anything farther as "100+", red.
        if (isMyLocationNull) {
            holder.tv_distance.setText(context.getString(R.string.map_unknown));
            holder.ll_distance.setBackgroundResource(R.drawable.bg_distance_red9);
        } else if (obj.distance < 1000) {
            // For example, 742.6 m is rounded to 743.
            holder.tv_distance.setText(Math.round(obj.distance) + "\n" + context.getString(R.string.map_metrov));
            holder.ll_distance.setBackgroundResource(R.drawable.bg_distance_green9);
        } else if (obj.distance >= 1000 && obj.distance < 5000) {
            float km = obj.distance / 1000;
            // For example, 2345.6 m becomes "2.35". The default locale sets the decimal separator,
            // so some locales show a comma.
            String s = String.format("%.2f", km);
            holder.tv_distance.setText(s + "\n" + context.getString(R.string.map_km));
            holder.ll_distance.setBackgroundResource(R.drawable.bg_distance_green9);
        } else if (obj.distance >= 5000 && obj.distance < 100000) {
            float km = obj.distance / 1000;
            String s = String.format("%.2f", km);
            holder.tv_distance.setText(s + "\n" + context.getString(R.string.map_km));
            holder.ll_distance.setBackgroundResource(R.drawable.bg_distance_yellow9);
        } else {
            holder.tv_distance.setText("100+ " + context.getString(R.string.map_km));
            holder.ll_distance.setBackgroundResource(R.drawable.bg_distance_red9);
        }

        // An azimuth of 0 hides the arrow, so a target at a bearing of exactly 0 also gets no
        // arrow.
        if (obj.azimuth != 0) {
            holder.img_compass.setRotation(obj.azimuth);
            holder.img_compass.setVisibility(View.VISIBLE);
        } else {
            holder.img_compass.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * A null location only sets the unknown flag and leaves the stored distances and order as they
     * were.
     */
    public void setMyLocation(Location myloc) {
        if (myloc != null) {
            isMyLocationNull = false;
            int sz = data.size();
            // One Location object is reused for every item; only its coordinates change on each
            // pass.
            Location dest_loc = new Location("");

            for (int i = 0; i < sz; i++) {
                dest_loc.setLatitude(data.get(i).lat);
                dest_loc.setLongitude(data.get(i).lng);
                // distanceTo returns meters, which matches the thresholds in getView.
                data.get(i).distance = myloc.distanceTo(dest_loc);
                // The bearing is set only under 3 km. Farther items get azimuth 0 (no arrow).
                if (data.get(i).distance < 3000) {
                    float azimuth = myloc.bearingTo(dest_loc);
                    // bearingTo returns -180 to 180 degrees. Negative values are shifted into 0 to
                    // 360, so -90 becomes 270.
                    if (azimuth < 0)
                        azimuth = 360 + azimuth;
                    data.get(i).azimuth = azimuth;
                } else data.get(i).azimuth = 0;
            }
            // The list is sorted in place with SortMarkersByDistance, so the same item may move to
            // a different row position.
            Collections.sort(data, new SortMarkersByDistance());

        } else { isMyLocationNull = true; }
    }

    /**
     * Holds the row's views so getView skips findViewById on recycled rows.
     */
    public class ViewHolder {
        LinearLayout ll_distance, ll_item;
        TextView tv_title;
        TextView tv_distance;
        ImageView img_compass;
    }

}
