// Stand-in for AdMob's AdListener: told when an ad loads, which in the stand-in never happens.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
