/*
 * Shows a dialog for creating or editing a keyword notification and writes the result to the app's
 * notification table through app.mDBConnector.Notification. The constructor builds and shows the
 * dialog and wires its listeners. The caller must then call setKeybord for a new entry or
 * setNotification for an existing one, because those set the boolean tags on the radio and limit
 * images that CheckSaveEnabled and the click handlers cast and read. notif_id decides what Save
 * does: -1 inserts a new row, any other value updates that row. Save then reports success to the
 * CallBackConfirm and dismisses the dialog.
 */
package com.tallerex.discounts.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataNotifications;

public class DialogAddNotif {

	private App app;
	private Activity activity;
	private TextView tv_local;
	/**
	 * Each image's tag holds a Boolean for its option's state, and the logic reads these tags
	 * rather than the drawables.
	 */
	private ImageView img_checked_local, img_checked_inet, img_checked_limit;
	private LinearLayout ll_local, ll_inet, ll_use_price, ll_limit_price;
	private EditText ed_notif, ed_min, ed_max;
	private Dialog myDialog;
	private Button btn_save;
	private CallBackConfirm callBack;
	/**
	 * -1 marks a new notification; setNotification replaces it with the stored id and setKeybord
	 * resets it to -1.
	 */
	private int notif_id = -1;

	public DialogAddNotif(final Activity activity, CallBackConfirm callBack) {
		this.app = (App) activity.getApplication();
		this.activity = activity;
		this.callBack = callBack;
		myDialog = new Dialog(activity);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		myDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		
		myDialog.setContentView(R.layout.dialog_add_notif);
		myDialog.setCancelable(true);
		myDialog.setCanceledOnTouchOutside(true);

		tv_local = (TextView) myDialog.findViewById(R.id.tv_local);
		img_checked_local = (ImageView) myDialog.findViewById(R.id.img_checked_local);
		img_checked_inet = (ImageView) myDialog.findViewById(R.id.img_checked_inet);
		img_checked_limit = (ImageView) myDialog.findViewById(R.id.img_checked_limit);
		btn_save = (Button) myDialog.findViewById(R.id.btn_save);
		ed_notif = (EditText) myDialog.findViewById(R.id.ed_notif);
		ed_min = (EditText) myDialog.findViewById(R.id.ed_min);
		ed_max = (EditText) myDialog.findViewById(R.id.ed_max);
		ll_local = (LinearLayout) myDialog.findViewById(R.id.ll_local);
		ll_inet = (LinearLayout) myDialog.findViewById(R.id.ll_inet);
		ll_use_price = (LinearLayout) myDialog.findViewById(R.id.ll_use_price);
		ll_limit_price = (LinearLayout) myDialog.findViewById(R.id.ll_limit_price);
		
		// Hides any soft keyboard and drops focus from the keyword field so the dialog opens
		// without the keyboard showing.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(ed_notif.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		ed_notif.clearFocus();

		
		// All three indicator images get the same square side, taken from app.koefWidth(0.05).
		int sz = app.koefWidth(0.05);
		img_checked_local.getLayoutParams().height = sz;
		img_checked_local.getLayoutParams().width = sz;
		img_checked_inet.getLayoutParams().height = sz;
		img_checked_inet.getLayoutParams().width = sz;
		img_checked_limit.getLayoutParams().height = sz;
		img_checked_limit.getLayoutParams().width = sz;
		
		final TextView tv_caption = (TextView) myDialog.findViewById(R.id.tv_caption);

		ed_notif.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit so the Save button follows whether the keyword field is
				// empty.
				CheckSaveEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ll_local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Local and internet act as a radio pair: each handler sets its own tag true and
				// the other false, then rechecks Save.
				img_checked_inet.setImageResource(R.drawable.radio_off);
				img_checked_inet.setTag(false);
				img_checked_local.setImageResource(R.drawable.radio_on);
				img_checked_local.setTag(true);
				CheckSaveEnabled();
			}
		});

		ll_inet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img_checked_inet.setImageResource(R.drawable.radio_on);
				img_checked_inet.setTag(true);
				img_checked_local.setImageResource(R.drawable.radio_off);
				img_checked_local.setTag(false);
				CheckSaveEnabled();
			}
		});

		ll_use_price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored limit flag, which must already hold a Boolean; a checked flag
				// shows the min/max row and an unchecked one hides it.
				boolean chk = !(boolean) (img_checked_limit.getTag());

				if (chk) {
					img_checked_limit.setImageResource(R.drawable.checked_orange);
					ll_limit_price.setVisibility(View.VISIBLE);
				} else {
					img_checked_limit.setImageResource(R.drawable.checked_off);
					ll_limit_price.setVisibility(View.GONE);
				}

				img_checked_limit.setTag(chk);
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty keyword shakes the field and stops the save.
				if (ed_notif.getText().toString().isEmpty()) {
					YoYo.with(Techniques.RubberBand).duration(1000).playOn(ed_notif);
					return;
				}
				
				// A bound whose field is empty or not an integer stays 0; for example, min text
				// "abc" gives min 0.
				int min = 0, max = 0;
				
				try {
					min = Integer.parseInt(ed_min.getText().toString());
				} catch (Exception e) {}
				
				try {
					max = Integer.parseInt(ed_max.getText().toString());
				} catch (Exception e) {}
				
				boolean checked = (boolean) (img_checked_limit.getTag());
				// With the limit unchecked, both bounds are stored as 0 whatever the fields
				// contain.
				if(!checked) { min = 0; max = 0; }
				
				// The order check needs both fields filled. With the limit on, min 500 and max 100
				// shake both fields and nothing is saved. With the limit off, the bounds were
				// already zeroed, so the check passes.
				if(!ed_min.getText().toString().isEmpty() && !ed_max.getText().toString().isEmpty()) {
					if(min > max) {
						YoYo.with(Techniques.RubberBand).duration(1000).playOn(ed_min);
						YoYo.with(Techniques.RubberBand).duration(900).playOn(ed_max);
						return;
					}
				}

				// A new notification takes the id after the highest stored one; an edited one gets
				// its new words and bounds and loses its stored result.
				if (notif_id == -1) {
					// Example: stored ids 3 and 7 give id 8, and an empty table gives 1.
					int id = 1;
					for (DataNotifications dn : app.mDBConnector.Notification.getList())
						id = Math.max(id, dn.id + 1);
					// The type string comes from the internet tag, and the currently selected
					// country is stored with it.
					app.mDBConnector.Notification.insert(id, ed_notif.getText().toString(), (boolean) (img_checked_inet.getTag()) ? "internet" : "local",
							app.selectedCountry, 0, min, max);
				} else {
					// The update takes the id as text and changes only keywords and bounds, so the
					// stored type and country stay as they were.
					app.mDBConnector.Notification.update("" + notif_id, ed_notif.getText().toString(), min, max);
				}
				// The callback fires only after the database call has returned.
				callBack.onConfirm(true);
				myDialog.dismiss();
			}
		});

		LinearLayout ll_root = (LinearLayout) myDialog.findViewById(R.id.ll_root);
		// Dialog width and padding are derived from the App size helpers, width from
		// koefWidth(0.8) and padding from koefHeight(0.025).
		ll_root.getLayoutParams().width = app.koefWidth(0.8);
		int padding = app.koefHeight(0.025);
		ll_root.setPadding(padding, padding, padding, padding);
		app.overrideFonts(ll_root, app.koefHeight(0.025));

		// Posted to the UI thread's queue, so it runs after the current work, including a
		// setKeybord or setNotification call the caller makes right after construction. It then
		// hides the keyboard again and moves the cursor to the end of the filled text.
		ll_root.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(ed_notif.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				app.normalizeFontSize(tv_caption, app.koefHeight(0.03));
				// Exceptions from placing the cursor or clearing focus are ignored.
				try {
					ed_notif.setSelection(ed_notif.getText().length());
					ed_notif.clearFocus();
				} catch (Exception e) {}
			}
		});

		myDialog.show();
	}

	@SuppressLint("NewApi")
	protected boolean CheckSaveEnabled() {
		try {
			if (((boolean) (img_checked_inet.getTag()) || (boolean) (img_checked_local.getTag())) && ed_notif.getText().length() > 0) {

				btn_save.setAlpha(1f);
				btn_save.setEnabled(true);

				return true;
			} else {
				btn_save.setAlpha(0.5f);
				btn_save.setEnabled(false);
			}
		} catch (Exception e) {}

		return false;
	}

	/**
	 * Prepares the dialog for a new notification: the keyword becomes s with the cursor after it,
	 * local is preselected, and the price limit starts off and hidden.
	 */
	public void setKeybord(String s) {
		ed_notif.setText("");
		ed_notif.append(s);
		notif_id = -1;
		// append adds the country name to whatever text the label already holds.
		tv_local.append(" (" + app.getCountryName(app.selectedCountry) + ")");
		img_checked_inet.setImageResource(R.drawable.radio_off);
		img_checked_inet.setTag(false);
		img_checked_local.setImageResource(R.drawable.radio_on);
		img_checked_local.setTag(true);
		img_checked_limit.setTag(false);
		ll_limit_price.setVisibility(View.GONE);
	}
	
	/**
	 * Loads an existing notification for editing and keeps its id so that Save updates that row.
	 */
	public void setNotification(DataNotifications dn) {
		ed_notif.setText(dn.keywords);
		notif_id = dn.id;

		// Only the stored type stays visible, so the type cannot be switched while editing. A
		// local entry shows its own stored country, and an internet one shows the app's selected
		// country.
		if (dn.isLocal) {
			ll_inet.setVisibility(View.GONE);
			img_checked_inet.setImageResource(R.drawable.radio_off);
			img_checked_inet.setTag(false);
			img_checked_local.setImageResource(R.drawable.radio_on);
			img_checked_local.setTag(true);
			tv_local.append(" (" + app.getCountryName(dn.country) + ")");
		} else {
			ll_local.setVisibility(View.GONE);
			img_checked_inet.setImageResource(R.drawable.radio_on);
			img_checked_inet.setTag(true);
			img_checked_local.setImageResource(R.drawable.radio_off);
			img_checked_local.setTag(false);
			tv_local.append(" (" + app.getCountryName(app.selectedCountry) + ")");
		}

		// A bound of 0 counts as unset: min 0 with max 300 shows the limit row checked, max filled
		// with 300 and min left empty.
		if (dn.max_price > 0 || dn.min_price > 0) {
			ll_limit_price.setVisibility(View.VISIBLE);
			if (dn.max_price > 0)
				ed_max.setText("" + dn.max_price);
			if (dn.min_price > 0)
				ed_min.setText("" + dn.min_price);

			img_checked_limit.setImageResource(R.drawable.checked_orange);
			img_checked_limit.setTag(true);
		} else {
			img_checked_limit.setImageResource(R.drawable.checked_off);
			img_checked_limit.setTag(false);
			ll_limit_price.setVisibility(View.GONE);
		}
	}

}
