package com.tallerex.discounts.touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of TouchImageViews: a drag first pans a zoomed picture, and turns the page only once the
 * picture's edge is reached (ViewPager asks the picture's canScrollHorizontally).
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
