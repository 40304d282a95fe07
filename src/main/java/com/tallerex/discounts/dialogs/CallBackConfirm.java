/*
 * Callback reporting, as one boolean flag, whether the user confirmed.
 */
package com.tallerex.discounts.dialogs;

public interface CallBackConfirm {
	public void onConfirm(boolean OK);
}
