/*
 * ViewPager adapter that shows one zoomable image per URL in data, each page labelled with its
 * one-based number. instantiateItem inflates a page, starts an asynchronous Universal Image Loader
 * request and returns the page view itself as the key, which is why isViewFromObject compares by
 * identity and destroyItem removes the key as a view.
 */
package com.tallerex.discounts.touch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.tallerex.discounts.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Touch Image Adapter
 */
public class TouchImageAdapter extends PagerAdapter {

    /**
     * Public and read live by getCount; after changing it the owner must call
     * notifyDataSetChanged.
     */
    public ArrayList<String> data;
    DisplayImageOptions displayImageOptions;
    LayoutInflater mLayoutInflater;
    String pageTitle ="";

    public TouchImageAdapter(Context context, ArrayList<String> data, DisplayImageOptions displayImageOptions
                 ) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.displayImageOptions = displayImageOptions;
        // The trailing space separates prefix and number: position 0 shows the page string, a
        // space, then 1.
        pageTitle = context.getString(R.string.page) +" ";
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View instantiateItem(ViewGroup view, int position) {
        View imageLayout = mLayoutInflater.inflate(R.layout.page_img, view, false);

        TouchImageView touchImageView = (TouchImageView) imageLayout
                .findViewById(R.id.img);
        ImageLoader.getInstance().displayImage(
                data.get(position),
                touchImageView,
                displayImageOptions
        );

        TextView tv_page = (TextView) imageLayout.findViewById(R.id.tv_page);
        tv_page.setText(pageTitle + (position+1));



        view.addView(imageLayout);
        return imageLayout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
