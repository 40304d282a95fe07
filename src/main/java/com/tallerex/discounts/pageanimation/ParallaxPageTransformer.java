package com.tallerex.discounts.pageanimation;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {

        int pageWidth = page.getWidth();

        // Position 0 is the centred page and ±1 is one page width away. With width 1080 and
        // position 0.5 the page moves left by 270 px.
        if (position < -1) {
            // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(1);
        } else if (position <= 1) {
            // [-1,1]
            page.setTranslationX(-position *  (pageWidth / 2)); //Half the normal speed
        } else {
            // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(1);
        }
    }
}
