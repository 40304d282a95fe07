package com.tallerex.discounts.interfaces;

/**
 * Callback that receives the chosen menu item and the id of the shop it was chosen for.
 */
public interface OnMenuClickListener {
    void onClick(final int menuId, final int shopId);
}
