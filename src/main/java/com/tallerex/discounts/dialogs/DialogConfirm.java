package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Question with OK and Cancel. OK calls the callback with true and closes; Cancel only closes.
 */
public class DialogConfirm {

	public DialogConfirm(Activity activity, String message, final CallBackConfirm callBack) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null)
							callBack.onConfirm(true);
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
