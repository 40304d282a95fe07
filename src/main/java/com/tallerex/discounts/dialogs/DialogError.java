/*
 * Shows a simple error dialog with a caption, an optional message and an OK button that dismisses
 * it. An empty message hides the message view. A null message throws at isEmpty; that exception,
 * like any other while building, is swallowed by the outer catch, so no dialog appears.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

public class DialogError {

	Dialog dialog;

	public DialogError(Activity ctx, String caption, String message) {
		final App app = (App) ctx.getApplication();
		try {
			dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(R.layout.dialog_error2);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);
			tv_message.setText(message);
			if (message.isEmpty())
				tv_message.setVisibility(View.GONE);
			TextView tv_caption = (TextView) dialog.findViewById(R.id.tv_caption);
			tv_caption.setText(caption);

			View btn_ok = dialog.findViewById(R.id.btn_ok);

			btn_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any error from dismissing is ignored.
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			});

			// Fonts are applied to the root layout with a size from app.koefHeight(0.027) just
			// before the dialog is shown.
			app.overrideFonts(dialog.findViewById(R.id.LinearLayout1), app.koefHeight(0.027));

			dialog.show();
		} catch (Exception e) {
		}
	}
}
