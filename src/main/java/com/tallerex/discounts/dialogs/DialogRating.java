/*
 * Shows a prompt asking the user to rate the app. Building it sets app.firstStartTime to now.
 * Cancel sets that time again and persists preferences, while OK opens the store page, sets
 * app.isRate and persists preferences. Header, button row and cancel-button sizes are all derived
 * from the dialog width w, which is a fraction of the screen width.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;

import java.util.Date;

public class DialogRating {
    private Dialog dialog;
    private App app;

    public DialogRating(final Activity a) {
        app = ((App) a.getApplication());
        // Set as soon as the prompt is built, but written to preferences only by the two button
        // handlers.
        app.firstStartTime = new Date().getTime();

        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_ratting);
        dialog.setCancelable(true);
        // Back still closes the dialog, but touching outside it does not, so a tap near the prompt
        // cannot silently discard it.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout ll_root = (LinearLayout) dialog.findViewById(R.id.ll_root);
        int w = app.koefWidth(0.8);
        ll_root.getLayoutParams().width = w;

        TextView tv_caption = ((TextView) dialog.findViewById(R.id.tv_caption));
        tv_caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.koefHeight(0.030));

        TextView tv_desk = ((TextView) dialog.findViewById(R.id.tv_desk));
        tv_desk.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.koefHeight(0.025));

        // Heights are fixed ratios of the width. For example, w = 800 px gives a 225 px button
        // row, a 294 px header and a 240 px cancel button.
        dialog.findViewById(R.id.ll_buttons).getLayoutParams().height = (int) (w * 0.282);
        dialog.findViewById(R.id.ll_head).getLayoutParams().height = (int) (w * 0.368);

        Button btn_cancel = ((Button) dialog.findViewById(R.id.btn_cancel));
        btn_cancel.getLayoutParams().width = (int) (w * 0.3);
        btn_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.koefHeight(0.020));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.firstStartTime = new Date().getTime();
                app.write_preferences();
                dialog.dismiss();
            }
        });

        Button btn_ok = ((Button) dialog.findViewById(R.id.btn_ok));
        btn_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.koefHeight(0.025));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGooglePlay(a, a.getPackageName());
                app.isRate = true;
                app.write_preferences();
                dialog.dismiss();
            }
        });

        app.overrideFonts(ll_root);

        dialog.show();
    }


    //Откроет страницу приложения в GooglePlay
    private void openGooglePlay(Activity a, String appPackageName){
        // Tries the market: scheme first, which a store app handles. If no activity can take it,
        // the same package id is opened as a web page.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            a.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
