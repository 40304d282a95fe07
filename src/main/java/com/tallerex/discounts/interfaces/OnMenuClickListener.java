package com.tallerex.discounts.interfaces;

/**
 * Callback that receives a list position and the chosen menu item.
 */
public interface OnMenuClickListener {
    void onClick(final int position, final int item);
}
