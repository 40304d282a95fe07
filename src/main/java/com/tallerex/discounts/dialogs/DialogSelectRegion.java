/*
 * Shows the shops of a region and swaps the active shop for the one the user taps. AdapterRegions
 * builds the rows and highlights the shop given as active. A tap rewrites the comma-separated
 * app.regionShopsIds, persists it, calls app.mDBConnector.Shops.update with the old active id and
 * the new item, then dismisses and notifies the callback.
 */
package com.tallerex.discounts.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataShops;

import java.util.ArrayList;

public class DialogSelectRegion {
    private Dialog dialog;
    private App app;
    private CallBackSelectShop callBack;
    /**
     * Id of the shop being replaced, matched as text against the entries of app.regionShopsIds.
     */
    private int ActiveShop;


    public DialogSelectRegion(final Activity a, ArrayList<DataShops> data, int active, final CallBackSelectShop cb){
        app = ((App) a.getApplication());
        callBack = cb;
        ActiveShop = active;

        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setContentView(R.layout.dialog_select_region);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        ListView list = (ListView) dialog.findViewById(R.id.list);
        final AdapterRegions adapter = new AdapterRegions(a, data, active);

        list.setAdapter(adapter);
        // Scrolls so the active shop's row is visible on open.
        list.setSelection(adapter.getSelectedIndex());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DataShops item = (DataShops) parent.getAdapter().getItem(position);

                // The chosen id always goes first, the old active id is replaced by it, and
                // duplicates are dropped while the rest keep their order. For example, "3,7,9"
                // with ActiveShop 7 and a tapped id 12 becomes "12,3,9", and a tapped id 9 becomes
                // "9,3".
                String[] ids = app.regionShopsIds.split(",");
                ArrayList<String> new_ids = new ArrayList<>();
                new_ids.add(""+item.id);
                for (String shopId : ids){
                    if (shopId.equals(""+ActiveShop)) shopId = ""+item.id;
                    if(!new_ids.contains(shopId))
                        new_ids.add(shopId);
                }
                app.regionShopsIds = TextUtils.join(",",new_ids);
                app.write_preferences();

                // Runs after the preferences are written, so the stored id list is already updated
                // when the database call is made.
                app.mDBConnector.Shops.update(ActiveShop, item);

                dialog.dismiss();
                if (callBack != null)
                    callBack.onSelect(item);
            }
        });

        LinearLayout ll_root = (LinearLayout) dialog.findViewById(R.id.ll_root);
        ll_root.getLayoutParams().width = app.koefWidth(0.85);

        final int p = app.koefHeight(0.01);
        ll_root.setPadding(p, p, p, p);

        //Выровняем размер шрифта по заданному значению высоты и под размер экрана
        TextView tv_caption = ((TextView)dialog.findViewById(R.id.tv_caption));
        // Fits the caption to a target height of 0.04 of the screen, limited to 0.65 of the screen
        // width.
        app.normalizeFontSize(tv_caption,
                app.koefHeight(0.04),
                app.koefWidth(0.65)
        );

        dialog.show();
    }
}
