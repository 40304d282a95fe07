/*
 * Shows a form where the user sends a shop request with an optional email and a required message.
 * OK starts a background thread that packs the text, the selected country, the registration token
 * and device and app details into JSON. The thread sends this with ApiWork.getUrl2 as a PUT to
 * shopRequest, while the dialog reports confirmation and closes at once, so the request's outcome
 * never reaches the caller. Both closing paths hide the soft keyboard.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.tallerex.discounts.ApiWork;
import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

import org.json.JSONObject;

public class DialogAddShop {
	private App app;
	private Dialog dialog;
	private EditText ed_email, ed_message;
	private CallBackConfirm callBack;
	private InputMethodManager imm;

	public DialogAddShop(final Activity activity, CallBackConfirm callBack) {
		app = (App) activity.getApplication();
		this.callBack = callBack;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.setContentView(R.layout.dialog_add_shop);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// Kept in a field because both CloseDialog and the dismiss listener use it to hide the
		// keyboard.
		imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		LinearLayout ll_root = (LinearLayout) dialog.findViewById(R.id.ll_root);
		ll_root.getLayoutParams().width = app.koefWidth(0.80);
		int pad = app.koefHeight(0.025);
		ll_root.setPadding(pad, pad, pad, pad);

		ed_email = (EditText) dialog.findViewById(R.id.ed_email);
		ed_message = (EditText) dialog.findViewById(R.id.ed_message);

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseDialog();
			}
		});

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the message is required; the email is sent as typed, even when empty.
				if (ed_message.getText().toString().isEmpty()) {
					YoYo.with(Techniques.RubberBand).duration(1000).playOn(ed_message);
					ed_message.requestFocus();
					return;
				}
				
				// The network call runs off the UI thread, and any exception from building the
				// JSON or sending the request ends the thread silently.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject params = new JSONObject();
							params.put("email", ed_email.getText().toString());
							params.put("message", ed_message.getText().toString());
							params.put("country", app.selectedCountry);
							params.put("token", app.registrationIdGCM);
							params.put("os", "andorid_" + Build.VERSION.RELEASE);
							params.put("details", "app_version=" + app.getVersion() + "  screen=" + app.screenWidth + "x" + app.screenHeight);
							params.put("priority", "0");

							ApiWork.getUrl2("shopRequest", "PUT", params.toString());
						} catch (Exception e) {
							return;
						}
					}
				}).start();

				// The callback may be null here, and it fires before the request has finished.
				if (callBack != null)
					callBack.onConfirm(true);

				CloseDialog();
			}
		});

		// Covers dismissals that skip CloseDialog, such as a back press or a touch outside.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(ed_email.getWindowToken(), 0);
			}
		});

		app.overrideFonts(ll_root);

		ll_root.post(new Runnable() {
			@Override
			public void run() {
				app.normalizeFontSize((TextView)dialog.findViewById(R.id.tv_caption), app.koefHeight(0.025));
			}
		});
		
		dialog.show();
	}

	/**
	 * Hides the keyboard before dismissing; the dismiss listener then hides it once more.
	 */
	protected void CloseDialog() {
		imm.hideSoftInputFromWindow(ed_email.getWindowToken(), 0);
		dialog.dismiss();
	}
}
