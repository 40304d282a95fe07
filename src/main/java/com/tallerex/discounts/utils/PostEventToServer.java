/*
 * Reports a user action to an events server as JSON. Callers configure one event through the
 * chained setters, which fill userAction, shop, promoID and cat, then call send(), which starts a
 * new thread that reads those fields through getJson and POSTs them. The fields are read only when
 * that thread runs, so set them before send() and do not change them afterwards.
 */
package com.tallerex.discounts.utils;

import android.app.Activity;

import com.tallerex.discounts.App;
import com.tallerex.discounts.base.DataDiscount;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventToServer {

    private App app;
    private final String ACTION_PUSH = "push_click";
    private final String ACTION_OPEN_PROMO = "open_promo";
    private final String ACTION_SOCIAL_SHARING = "social_sharing";
    private final String ACTION_LINK_OUT = "link_out";
    private final String ACTION_ADD_FAVORITE = "add_favorite";

    /**
     * Zero means not set; each goes into the JSON as a string, e.g. promoID 42 becomes "42".
     */
    private int promoID = 0;
    private int shop = 0;
    private int cat = 0;
    private String userAction = "";


    public PostEventToServer(Activity activity) {
        app = (App) activity.getApplicationContext();
    }

    /**
     * Sets only the action; ids keep whatever earlier setters left, 0 if none.
     */
    public PostEventToServer setAction(String userAction) {
        this.userAction = userAction;
        return this;
    }


    /**
     * The four discount setters differ only in action name; each copies shop, promo and category
     * ids from the discount.
     */
    public PostEventToServer setActionAddFavorite(DataDiscount discount) {
        userAction = ACTION_ADD_FAVORITE;
        shop = discount.shop_id;
        promoID = discount.id;
        cat = discount.category_id;
        return this;
    }


    public PostEventToServer setActionOpenPromo(DataDiscount discount) {
        userAction = ACTION_OPEN_PROMO;
        shop = discount.shop_id;
        promoID = discount.id;
        cat = discount.category_id;
        return this;
    }

    public PostEventToServer setActionSocialSharing(DataDiscount discount) {
        userAction = ACTION_SOCIAL_SHARING;
        shop = discount.shop_id;
        promoID = discount.id;
        cat = discount.category_id;
        return this;
    }

    public PostEventToServer setActionLinkOut(DataDiscount discount) {
        userAction = ACTION_LINK_OUT;
        shop = discount.shop_id;
        promoID = discount.id;
        cat = discount.category_id;
        return this;
    }


    /**
     * Leaves cat unchanged, so it is 0 unless another setter ran on this object.
     */
    public PostEventToServer setActionPush(int shop, int promoID) {
        userAction = ACTION_PUSH;
        this.shop = shop;
        this.promoID = promoID;
        return this;
    }


    public void send() {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // An IOException from URL or connection creation is logged here; errors after
                    // the connection opens are caught inside postEventToServer.
                    String s = getJson().toString();
                    postEventToServer(s);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        myThread.start();
    }



    private void postEventToServer(String json) throws IOException {

        // The setting discounts.events points the events at another server.
        URL url = new URL(System.getProperty("discounts.events", "https://www.deals-us.example/YOUR_EVENT_KEY/"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            // Both timeouts are 50000 ms, 50 seconds each.
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Fixed-length mode needs the exact body size; both the length and the written body
            // come from getBytes(), so they match.
            conn.setFixedLengthStreamingMode(json.getBytes().length);

            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.connect();

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(json.getBytes());
            os.flush();

            // Waits for the reply; a status of 400 or above makes this throw, which is logged like
            // any other failure.
            InputStream in = conn.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the connection.
            conn.disconnect();
        }
    }


    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userAction", userAction);
            jsonObject.put("tokken", app.registrationIdGCM);
            jsonObject.put("os", "android");
            jsonObject.put("promoID", promoID + "");
            jsonObject.put("shop", shop + "");
            jsonObject.put("cat", cat + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
