/*
 * Callback that receives two int values: a position and an item.
 */
package com.tallerex.discounts.interfaces;

public interface OnMenuCommentsClickListener {
    void onClick(final int position, final int item);
}
