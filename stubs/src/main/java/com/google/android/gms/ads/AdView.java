// Stand-in for AdMob's AdView: an empty banner view that never loads an ad, so its listener is never told of one.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** There is no ad service here: nothing loads. */
    public void loadAd(AdRequest request) {
    }

    /** Nothing loaded, so nothing to release. */
    public void destroy() {
    }
}
