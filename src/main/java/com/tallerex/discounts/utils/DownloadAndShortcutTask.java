/*
 * Adds a home-screen shortcut for a shop. doInBackground downloads the shop logo to a file named
 * after the shop id, turns it into a 72×72 icon with rounded corners and builds a JSON action
 * string; onPostExecute, only when that returned OK, broadcasts the launcher's install-shortcut
 * intent with that icon and a MainActivity intent carrying the JSON as its action, then shows a
 * toast and sends a tracker event. scaledBitmap and arg are filled in the background step and read
 * afterwards on the main thread.
 */
package com.tallerex.discounts.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.tallerex.discounts.App;
import com.tallerex.discounts.MainActivity;
import com.tallerex.discounts.R;
import com.tallerex.discounts.base.DataShops;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadAndShortcutTask extends AsyncTask <Void, Void, Integer> {



    private Bitmap scaledBitmap;
    private DataShops dataShops ;
    private String arg;
    private App app;
    private Context context;

    /**
     * Status codes returned by doInBackground; onPostExecute acts only on OK, so ERROR just ends
     * the task.
     */
    private final int OK = 1;
    private final int ERROR = 100;

    public DownloadAndShortcutTask(Context context, DataShops dataShops) {
        this.dataShops = dataShops;
        this.context = context;

        this.app = (App) context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {


        // Any failure, such as a null path from a failed download or an undecodable file, lands in
        // the catch and yields ERROR with no shortcut.
        try{

            String path = DownloadFile();
            JSONObject jsonObjectArg = new JSONObject();
            // For shop 15, arg becomes {"type":1,"id":15}; MainActivity receives it as the intent
            // action.
            jsonObjectArg.put("type", 1);
            jsonObjectArg.put("id", dataShops.id); // id магазина
            arg = jsonObjectArg.toString();

            scaledBitmap = android.graphics.Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 72, 72, true);
            scaledBitmap = getRoundedCornerBitmap(scaledBitmap, 20);

            return OK;
        } catch (Exception e) {

        }
        return ERROR;
    }


    /**
     * Draws an opaque rounded rectangle, then the source with SRC_IN, which keeps source pixels
     * only where the rectangle drew, so corners become transparent; only the mask's alpha matters,
     * not its gray colour. With pixels 20 on a 72×72 bitmap each corner is a 20-pixel radius arc.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }






    private String DownloadFile(){
        String imageUrl = dataShops.logo;
        try {

            // Named after the shop id, so a repeat for the same shop overwrites its earlier logo.
            String path =  context.getExternalFilesDir(null).getAbsoluteFile().toString() + File.separator +
                    dataShops.id + ".png";

            URL u = new URL(imageUrl);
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

            return path;
        }catch (Exception e){
            return null;
        }
    }


    @Override
    protected void onPostExecute(Integer status) {
        if (status == OK) {
            String name = context.getString(R.string.app_name) +" " + dataShops.name;

            Intent shortcutIntent = new Intent(context, MainActivity.class);
            // Using the JSON as the action also makes shortcut intents for different shops
            // distinct.
            shortcutIntent.setAction(arg);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", false);

            context.sendBroadcast(intent);

            app.makeToast(dataShops.name + " " + context.getString(R.string.added_desctop_shortcut));
            app.sendTrackerInfo("on click","shortcut", dataShops.name);

        }
    }
}
