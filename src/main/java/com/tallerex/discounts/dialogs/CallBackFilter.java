/*
 * Callback reporting confirmation together with the chosen filter as JSON.
 */
package com.tallerex.discounts.dialogs;

import org.json.JSONObject;

public interface CallBackFilter {
	public void onConfirm(boolean OK, JSONObject filter);
}
