/*
 * Callback passing a review's text, nick and numeric type to its receiver.
 */
package com.tallerex.discounts.dialogs;

public interface CallBackAddComent {
	public void onSend(String Reviews, String Nick, int Type);
}
