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

	public void dismiss() {
		dialog.dismiss();
	}
}
