/*
 * Shows a list of countries and records the one the user taps. AdapterCountries supplies the rows
 * and the index of the current selection. A tap stores the item's code in app.selectedCountry and
 * reports success to the callback. Width, padding and caption font size are derived from screen
 * fractions through the App helpers.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataContry;

import java.util.ArrayList;

public class DialogSelectCountry{
    private Dialog dialog;
    private App app;
    private CallBackConfirm callBack;

    public DialogSelectCountry(final Activity a, ArrayList<DataContry> data, final CallBackConfirm cb){
        app = ((App) a.getApplication());
        callBack = cb;

        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_select_county);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final TextView tv_caption = (TextView) dialog.findViewById(R.id.tv_caption);
        ListView lv_countries = (ListView) dialog.findViewById(R.id.lv_countries);

        AdapterCountries adapter = new AdapterCountries(a,data);
        lv_countries.setAdapter(adapter);
        // Scrolls the list so the currently selected country is visible when the dialog opens.
        lv_countries.setSelection(adapter.getSelectedIndex());

        lv_countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataContry item = (DataContry) parent.getAdapter().getItem(position);

                // Dismisses before storing and notifying, so the callback runs with the dialog
                // already closed. The stored country changes even when no callback was given.
                dialog.dismiss();
                app.selectedCountry = item.code;
                if (callBack != null)
                    callBack.onConfirm(true);
            }
        });

        final LinearLayout ll_root = (LinearLayout) dialog.findViewById(R.id.ll_root);
        ll_root.getLayoutParams().width = app.koefWidth(0.85);

        final int p = app.koefHeight(0.01);
        ll_root.setPadding(p, p, p, p);

        // Fits the caption to a target height of 0.04 of the screen while keeping it within 0.65
        // of the screen width.
        app.normalizeFontSize(tv_caption, app.koefHeight(0.04), app.koefWidth(0.65));

        dialog.show();
    }
}
