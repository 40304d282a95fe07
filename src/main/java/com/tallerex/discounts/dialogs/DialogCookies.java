/*
 * Shows a cookie notice as a full-width banner pinned to the top of the screen, without dimming
 * the activity behind it. The close icon dismisses it, as do a back press or a touch outside.
 * Tapping the details text opens a privacy policy page through an ACTION_VIEW intent.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

public class DialogCookies {
	private Dialog dialog;
	private App app;
	private Context ctx;

	public DialogCookies(final Activity ctx) {
		app = (App) ctx.getApplication();
		this.ctx = ctx;
		dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		dialog.setContentView(R.layout.dialog_cokies);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		// Clearing the dim flag keeps the screen behind the banner at full brightness.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);
		TextView tv_caption = (TextView) dialog.findViewById(R.id.tv_caption);
		TextView tv_details = (TextView) dialog.findViewById(R.id.tv_details);
		ImageView img_close = (ImageView) dialog.findViewById(R.id.img_close);

		// The caption size is app.koefHeight(0.028) in pixels, and message and details are 5 px
		// smaller: for k = 40 they get 35.
		int k = app.koefHeight(0.028);
		tv_caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, k - 5);
		tv_details.setTextSize(TypedValue.COMPLEX_UNIT_PX, k - 5);

		LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.LinearLayout1);
		app.overrideFonts(ll);
		ll.getLayoutParams().width = app.koefWidth(1.0);

		// k is reused for the side of the square close icon.
		k = app.koefHeight(0.04);
		img_close.getLayoutParams().height = k;
		img_close.getLayoutParams().width = k;

		img_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tv_details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The page opens in whichever installed app handles viewing that URI, started from
				// the activity passed in.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/view"));
				ctx.startActivity(i);
			}
		});

		dialog.show();
	}
}
