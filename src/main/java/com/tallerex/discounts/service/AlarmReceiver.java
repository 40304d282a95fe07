/*
 * On each broadcast it receives, posts a high-importance local notification whose title and text
 * come from string resources and whose tap opens MainActivity. On Android O and later it first
 * registers SECONDARY_CHANNEL, which NotificationHelper also posts to, so both kinds of
 * notification land in one channel.
 */
package com.tallerex.discounts.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tallerex.discounts.MainActivity;
import com.tallerex.discounts.R;

/**
 * Alarm receiver
 */

@SuppressLint("Registered")
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Public so NotificationHelper posts to the same channel; a changed id creates a new channel,
     * leaving the old one's user settings behind.
     */
    public static final String SECONDARY_CHANNEL = "channel1";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id, so no setup is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(SECONDARY_CHANNEL, "noti_channel_second",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Intent intentMain = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, 0);

        Notification notification = new NotificationCompat.Builder(context, SECONDARY_CHANNEL)
                .setContentTitle(context.getResources().getString(R.string.local_notification_title))
                .setContentText(context.getResources().getString(R.string.local_notification_text))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setOngoing(true)
                .build();
        // Assigning flags replaces every flag the builder set, so auto-cancel stays and the
        // ongoing flag from setOngoing(true) is cleared.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Fixed id 1: a new alarm replaces a notification still showing from an earlier one
        // instead of stacking.
        notificationManager.notify(1, notification);
    }


    private void runTest(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification myNotication;
        Notification.Builder builder = new Notification.Builder(context, "my_channel_01");

        builder.setContentTitle("New Message")
                .setContentText("You've received new messages.")
                .setSmallIcon(R.drawable.ic_launcher);


        myNotication = builder.build();

        notifManager.notify(1,  myNotication);
    }
}
