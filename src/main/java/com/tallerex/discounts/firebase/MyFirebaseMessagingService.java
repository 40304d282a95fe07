/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications or server
 * token registrations. onMessageReceived reads the "message" and "args" data fields and parses
 * args as JSON. It then passes the text, the raw args string, a type derived from the JSON and its
 * "img" value to NotificationHelper.showNotification. onNewToken stores the new token in the
 * shared App state and persists it. It then sends a PUT to the "token" endpoint through ApiWork,
 * with the previous token included. sendNotification builds a simple notification that opens
 * MainActivity.
 */
package com.tallerex.discounts.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tallerex.discounts.ApiWork;
import com.tallerex.discounts.App;
import com.tallerex.discounts.MainActivity;
import com.tallerex.discounts.R;
import com.tallerex.discounts.utils.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved locally before the request, so a failed request still leaves the new
        // token in App.
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String text = message.getData().get("message");
            String args = message.getData().get("args");

            // If args cannot be parsed, or its type, id or img key is missing, an exception is
            // thrown and no notification is shown.
            JSONObject object = new JSONObject(args);

            // type 1 is passed on as the negated id, type 2 as the id itself
            int type = object.getInt("type");
            if (type == 1)
                type = -object.getInt("id");

            // Any other type is passed through unchanged. For example, type 1 with id 57 gives
            // -57, type 2 with id 57 gives 57, and type 3 stays 3.
            if (type == 2) type = object.getInt("id");
            NotificationHelper.showNotification(this, text, args, type, object.getString("img"));

        } catch (Exception e) {
            // Failures are only printed, so a bad payload is dropped silently.
            e.printStackTrace();
        }
    }

    /**
     * Shows a notification with a fixed title and the given text. Tapping it opens MainActivity,
     * and FLAG_CLEAR_TOP removes activities above an existing instance. The pending intent can
     * fire only once.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is always 0, so each call replaces the previous notification instead
        // of adding one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendRegistrationToServer(String registrationIdGCM) {
        App appState = ((App) getApplicationContext());
        // The old token is read before it is overwritten, so the server request can carry both the
        // old and the new token.
        String old_token = appState.registrationIdGCM;
        appState.registrationIdGCM = registrationIdGCM;
        appState.write_preferences();
        try {
            TimeZone tz = TimeZone.getDefault();
            int offsetFromUtc = tz.getRawOffset();
            // The raw offset in milliseconds is cut to whole hours by integer division. For
            // example, +5:30 (19,800,000 ms) becomes 5. Daylight saving is not included in a raw
            // offset.
            offsetFromUtc = offsetFromUtc / 1000 / 60 / 60;
            JSONObject object = new JSONObject();

            object.put("os", "android");
            object.put("os_version", "andorid_" + android.os.Build.VERSION.RELEASE);
            object.put("country", appState.selectedCountry);
            object.put("token", appState.registrationIdGCM);
            object.put("language", Locale.getDefault().getLanguage());
            object.put("old_token", old_token);
            object.put("timeZone", offsetFromUtc + "");
            object.put("appname","android_fbs");

            // Any exception while building or sending the request is caught and dropped below.
            ApiWork.getUrl2("token", "PUT", object.toString());

        } catch (Exception e) {
        }

    }
}
