/*
 * Callback that receives the int position of an item to delete.
 */
package com.tallerex.discounts.interfaces;

public interface OnDeleteListener {
    void onDelete(int position);
}
