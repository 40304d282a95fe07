package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Small progress dialog, shown as soon as it is created, until dismiss.
 */
public class DialogWorking {

	private ProgressDialog dialog;

	public DialogWorking(Activity activity, String message) {
		dialog = ProgressDialog.show(activity, "", message, true, false);
	}

	/**
	 * Failures, for example once the activity is gone, are ignored.
	 */
	public void dismiss() {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}
}
