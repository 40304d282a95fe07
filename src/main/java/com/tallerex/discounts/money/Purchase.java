package com.tallerex.discounts.money;

/**
 * A finished purchase. No purchase is ever made, so none is created.
 */
public class Purchase {
    String mSku;

    public String getSku() { return mSku; }
}
