/*
 * Callback with no arguments, invoked through its onGetLast method.
 */
package com.tallerex.discounts.interfaces;

public interface OnLastPositionListener {
    void onGetLast();
}
