/*
 * Posts a push notification with a large picture. It silences sound outside 9:00–22:59, fetches
 * the picture from imageUrl on the calling thread, registers the channel shared with AlarmReceiver
 * on Android O and later, and shows a notification whose tap opens MainActivity with arg as the
 * intent action.
 */
package com.tallerex.discounts.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tallerex.discounts.MainActivity;
import com.tallerex.discounts.R;
import com.tallerex.discounts.service.AlarmReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

/**
 * NotificationHelper
 */
public class NotificationHelper {

    public static void showNotification(Context context, String pushMessage, String arg, int notificationID, String imageUrl) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Calendar cal = Calendar.getInstance();
        int myHours = cal.get(Calendar.HOUR_OF_DAY);
        // Quiet hours: at 22:30 (hour 22) the default sound plays; at 23:05 or 08:40 the sound is
        // null, so the notification is silent.
        if (myHours < 9 || myHours > 22){
            defaultSoundUri = null;
        }

        Bitmap image = null;
        // Blocking download; a malformed or null URL or a read error is logged and leaves image
        // null, and the notification is still posted without the picture.
        try {
            URL url = new URL(imageUrl);
            InputStream in = (InputStream)url.getContent();
            image = BitmapFactory.decodeStream(in);
            in.close();

        } catch(IOException e) {
            e.printStackTrace();
        }
        NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(context.getString(R.string.app_name))
                .setSummaryText(pushMessage)
                .bigPicture(image);
        Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        targetIntent.setAction(arg);
        // Request code 0 with only the immutable flag means PendingIntents whose targets differ only
        // in extras are shared. A different arg, being the action, gives a separate one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent , PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AlarmReceiver.SECONDARY_CHANNEL, "noti_channel_second",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel that already exists is accepted, so calling this on every
            // notification keeps working; the importance set here does not change an existing
            // channel.
            nManager.createNotificationChannel(notificationChannel);
        }


        Notification n = new NotificationCompat.Builder(context, AlarmReceiver.SECONDARY_CHANNEL)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(pushMessage)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setOngoing(true)
                .setStyle(s)
                .build();

        // Replaces the builder's flags, keeping auto-cancel and clearing the ongoing flag set
        // above.
        n.flags = Notification.FLAG_AUTO_CANCEL;


        // Posting again with the same notificationID replaces the earlier notification.
        nManager.notify(notificationID, n);
    }
}
