/*
 * Shares a discount through the system chooser: the background step builds text from title,
 * formatted price, a shop link and a hashtag of the shop name, and downloads the discount picture;
 * onPostExecute dismisses the progress dialog and sends the text, plus the picture through
 * FileProvider when the download worked. Fields written in doInBackground are read in
 * onPostExecute, which AsyncTask runs after it on the main thread.
 */
package com.tallerex.discounts.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.tallerex.discounts.App;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.dialogs.DialogWorking;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAndShareTask extends AsyncTask <Void, Void, Void> {


    private DataDiscount discount ;
    private Activity cntx;
    private App app;
    private DialogWorking dialog;
    private StringBuilder stringBuilder;
    private File imageFile;

    public DownloadAndShareTask(Activity cntx, DataDiscount discount) {
        this.app = (App) cntx.getApplicationContext();
        this.discount = discount;
        this.cntx = cntx;

        stringBuilder = new StringBuilder();
    }

    @Override
    protected void onPreExecute() {
        dialog = new DialogWorking(cntx,cntx.getString(R.string.share));
    }

    @Override
    protected Void doInBackground(Void... params) {


        // Any exception ends this step silently; text appended so far is still shared, and
        // imageFile stays null so the share carries text only.
        try {
            stringBuilder.append(discount.title + " " + app.formatPrice(discount.price, discount.currency) + "\n");
            stringBuilder.append(getLinkOnShop(discount) + "\n");
            // Spaces are dropped so the shop name forms one hashtag, e.g. Big Shop becomes
            // #BigShop.
            stringBuilder.append(" #" + discount.shopName.replace(" ", ""));

            imageFile = DownloadFile(discount.picture);

        } catch (Exception e) {
        }
        return null;
    }




    private File DownloadFile(String url){
        try {

            // Every share writes to the same temp.png, overwriting the previous picture.
            String path =  cntx.getExternalFilesDir(null).getAbsoluteFile().toString() + File.separator +
                    "temp.png";

            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.connect();
            conn.getContentLength();


            try (InputStream in = new BufferedInputStream(u.openStream(), 8192);
                 OutputStream output = new FileOutputStream(path)) {
                byte[] data = new byte[1024];
                int count;
                while ((count = in.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            }

            return new File(path);
        }catch (Exception e){
            // Any failure, including a null external files dir, returns null and the share goes
            // without an image.
            return null;
        }
    }


    @Override
    protected void onPostExecute(Void result) {

        dialog.dismiss();

        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
            if (imageFile != null){

                // The authority packageName + ".files" must match a FileProvider declared in the
                // manifest; otherwise getUriForFile throws and the catch below drops the whole
                // share.
                Uri uri = FileProvider.getUriForFile(cntx, cntx.getPackageName() + ".files", imageFile);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            i.putExtra(Intent.EXTRA_SUBJECT, cntx.getString(R.string.share));


            cntx.startActivity(Intent.createChooser(i, cntx.getString(R.string.share)));

        } catch (Exception e) {
        }

    }


    /**
     * Picks a country-specific promo page for UA, RU or US shops, ending in the promo id; other
     * codes, or any exception such as a null country, keep the discount's own link.
     */
    private String getLinkOnShop(DataDiscount promo_item) {
        String link = promo_item.link;
        try {


            String countryCode = app.mDBConnector.Shops.getCountry(promo_item.shop_id);
            String promoId = promo_item.id + "";

            if (countryCode.equals("UA")) {
                link = "https://www.deals-ua.example/promo/" + promoId;
            } else if (countryCode.equals("RU")) {
                link = "https://www.deals-ru.example/promo/" + promoId;
            } else if (countryCode.equals("US")) {
                link = "https://www.deals-us.example/promo/" + promoId;
            }
        } catch (Exception e) {
        }
        return link;
    }
}
