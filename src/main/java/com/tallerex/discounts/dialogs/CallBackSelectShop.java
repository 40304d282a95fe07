/*
 * Callback receiving the one DataShops entry that was selected.
 */
package com.tallerex.discounts.dialogs;

import com.tallerex.discounts.base.DataShops;

public interface CallBackSelectShop {
	public void onSelect(DataShops shopData);
}
