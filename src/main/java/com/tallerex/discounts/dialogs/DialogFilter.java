/*
 * Shows a filter dialog where the user picks a sort field, a sort direction and a price range,
 * then hands the choice back. The constructor builds the whole dialog, sizes its views from the
 * screen through app.koefHeight and app.koefWidth, and restores the current state: the radio
 * button and direction come from app.discountOrderBy, and the price fields come from params. On
 * apply, the choice is encoded back into one int (an even base per field, plus one for descending)
 * and stored in app.discountOrderBy. The non-empty prices go to the callback as a new JSONObject.
 * The keyboard is hidden through imm, which is only assigned by the runnable posted near the end
 * of the constructor.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogFilter{
    private Dialog dialog;
    private App app;
    private CallBackFilter callBack;

    /**
     * Stays null until the runnable posted on ll_root runs, so every listener that hides the
     * keyboard depends on that runnable having run first.
     */
    private InputMethodManager imm;
    private RadioGroup rg_sorting;
    private EditText ed_min;
    private EditText ed_max;

    public DialogFilter(final Activity a, CallBackFilter cb, JSONObject params) {
        app = ((App) a.getApplication());
        app.sendTrackerInfo("on click", "show dialog Filter");

        callBack = cb;

        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setContentView(R.layout.dialog_filter);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Padding, icon size and font size are all fractions passed to app.koefHeight, so they
        // scale with the screen rather than being fixed pixel values.
        final int padding = app.koefHeight(0.02);
        final int icoSize = app.koefHeight(0.05);
        final int fontSize = app.koefHeight(0.026);

        final LinearLayout ll_root = (LinearLayout) dialog.findViewById(R.id.ll_root);
        ll_root.getLayoutParams().width = app.koefWidth(0.9);

        final LinearLayout ll_main = (LinearLayout) dialog.findViewById(R.id.ll_main);
        ll_main.setPadding(padding, padding, padding, padding);

        app.overrideFonts(ll_main, app.koefHeight(0.028));

        ed_max = (EditText) dialog.findViewById(R.id.ed_max);
        ed_min = (EditText) dialog.findViewById(R.id.ed_min);

        final int p2 = app.koefHeight(0.01);

        ImageView img_apply = (ImageView) dialog.findViewById(R.id.img_apply);
        img_apply.getLayoutParams().width = img_apply.getLayoutParams().height = icoSize;
        ImageView img_close = (ImageView) dialog.findViewById(R.id.img_close);
        img_close.getLayoutParams().width = img_close.getLayoutParams().height = icoSize;

        final Button btn_sort_dir = (Button) dialog.findViewById(R.id.btn_sort_dir);
        btn_sort_dir.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        btn_sort_dir.setTypeface(app.fontMain, Typeface.NORMAL);
        btn_sort_dir.setPadding(p2, p2, p2, p2);

        Button btn_any_price = (Button) dialog.findViewById(R.id.btn_any_price);
        btn_any_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        btn_any_price.setTypeface(app.fontMain, Typeface.NORMAL);
        btn_any_price.setPadding(p2, p2, p2, p2);

        rg_sorting =(RadioGroup)dialog.findViewById(R.id.rg_sorting);
        // Each field owns a pair of order values, with the even one ascending and the odd one
        // descending, so 4 and 5 both check radio2. Any value outside 0 to 7 checks nothing here.
        switch (app.discountOrderBy){
            case 6:
            case 7:
                rg_sorting.check(R.id.radio3);
                break;
            case 4:
            case 5:
                rg_sorting.check(R.id.radio2);
                break;
            case 2:
            case 3:
                rg_sorting.check(R.id.radio0);
                break;
            case 0:
            case 1:
                rg_sorting.check(R.id.radio1);
                break;
        }

        // Parity alone decides the direction label, so 5 shows the descending text and 4 the
        // ascending text.
        if (app.discountOrderBy % 2 == 0)
            btn_sort_dir.setText(a.getString(R.string.filter_asc));
        else
            btn_sort_dir.setText(a.getString(R.string.filter_desc));

        // params must be non-null. A missing key leaves that field as the layout defines it.
        try {
            if (params.has("price_min"))
                ed_min.setText(params.getString("price_min"));
            if (params.has("price_max"))
                ed_max.setText(params.getString("price_max"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btn_sort_dir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current direction is kept only in the button text, so the toggle and the
                // apply handler both compare against the localized strings.
                if (btn_sort_dir.getText().toString().equals(a.getString(R.string.filter_asc)))
                    btn_sort_dir.setText(a.getString(R.string.filter_desc));
                else
                    btn_sort_dir.setText(a.getString(R.string.filter_asc));
            }
        });

        btn_any_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ed_min.setText("");
                ed_max.setText("");
            }
        });

        dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(ed_min.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.ll_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(ed_min.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // If no radio button is checked, pos stays 0, the same as radio1.
                int pos = 0;
                switch (rg_sorting.getCheckedRadioButtonId()) {
                    case R.id.radio1:
                        pos = 0;
                        break;
                    case R.id.radio0:
                        pos = 2;
                        break;
                    case R.id.radio2:
                        pos = 4;
                        break;
                    case R.id.radio3:
                        pos = 6;
                        break;
                }
                // Adds one for descending. For example, radio2 with the descending text gives 4 +
                // 1 = 5, which the switch above maps back to radio2 and descending.
                if (btn_sort_dir.getText().toString().equals(a.getString(R.string.filter_desc))) pos++;

                JSONObject new_params = new JSONObject();

                // Empty fields are left out entirely, so the callback gets only the keys the user
                // filled in. Values are passed as the raw strings typed.
                String val = ed_min.getText().toString();
                if(!val.isEmpty()){
                    try{
                        new_params.put("price_min", val);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                val = ed_max.getText().toString();
                if(!val.isEmpty()){
                    try{
                        new_params.put("price_max", val);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                // The new order and the callback run only when a callback was given. With a null
                // callback, nothing is stored and the dialog stays open.
                if (callBack != null) {
                    app.discountOrderBy = pos;
                    callBack.onConfirm(true, new_params);
                    dialog.dismiss();
                }
            }
        });

        // Posting defers this until the view is attached and laid out. The system service is
        // fetched here and the keyboard is hidden on first display.
        ll_root.post(new Runnable() {
            @Override
            public void run() {
                imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed_min.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        dialog.show();

        // Registered after show, so it fires on every later dismissal, whether by close, apply,
        // back or an outside touch. Focus is cleared before the keyboard is hidden.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ed_min.clearFocus();
                imm.hideSoftInputFromWindow(ed_min.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(ed_min.getWindowToken(), 0);
            }
        });
    }
}
