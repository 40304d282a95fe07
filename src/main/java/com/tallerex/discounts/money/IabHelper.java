package com.tallerex.discounts.money;

/**
 * In-app billing. Nothing here buys: the app stays unpaid, so no purchase ever finishes.
 */
public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
