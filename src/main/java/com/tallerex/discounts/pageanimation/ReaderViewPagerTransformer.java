package com.tallerex.discounts.pageanimation;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition for the discount pager. FLOW turns each page about its vertical axis as it
 * slides, up to 30 degrees one page away.
 */
public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {

    public enum TransformType {
        FLOW
    }

    private final TransformType mTransformType;

    public ReaderViewPagerTransformer(TransformType transformType) {
        mTransformType = transformType;
    }

    @Override
    public void transformPage(View page, float position) {
        switch (mTransformType) {
            case FLOW:
                page.setPivotX(position < 0 ? page.getWidth() : 0);
                page.setPivotY(page.getHeight() * 0.5f);
                page.setRotationY(Math.max(-1f, Math.min(1f, position)) * -30f);
                break;
        }
    }
}
