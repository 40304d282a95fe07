/*
 * Drives the messaging service directly with hand-built push messages and a new token, then checks
 * what Robolectric recorded: posted notifications, the intent each one opens, and the requests the
 * stub server got. TestSupport starts a fresh stub server and the App for each test, and setUp
 * builds a new service.
 */
package com.tallerex.discounts.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.tallerex.discounts.MainActivity;
import com.tallerex.discounts.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends TestSupport {

    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Every push carries the same message text. The args string, when given, goes in as JSON under
     * "args"; null leaves that key out.
     */
    private void push(String args) {
        Bundle data = new Bundle();
        data.putString("message", "Big sale");
        if (args != null)
            data.putString("args", args);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushPostsAPictureNotificationOpeningMainActivityWithItsArgs() throws Exception {
        // The picture link is served by the stub server. Type 2 with id 12 is expected to post
        // under notification id 12, and the whole args string comes back as the opening intent's
        // action.
        String args = "{\"type\":2,\"id\":12,\"img\":\"" + server.base() + "/img/red.png\"}";
        push(args);

        Notification n = shadowOf(notifications()).getNotification(12);
        assertNotNull(n);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(args, intent.getAction());
    }

    @Test
    public void shopPushTakesTheNegatedIdAndBadArgsPostNothing() {
        // Of these three pushes, only the well-formed shop push (type 1) posts, under the negated
        // id -3. The truncated JSON and the missing args each post nothing, so the total is one.
        push("{\"type\":1,\"id\":3,\"img\":\"" + server.base() + "/img/green.png\"}");
        push("{\"type\":1,\"id\":4");
        push(null);

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertNotNull(shadowOf(notifications()).getNotification(-3));
    }

    @Test
    public void newTokenIsKeptSavedAndSentWithTheOldOne() throws Exception {
        // An old token is set first, so the request can be checked to carry both token and
        // old_token.
        app.registrationIdGCM = "old-token";
        service.onNewToken("new-token");

        assertEquals("new-token", app.registrationIdGCM);
        assertEquals("new-token", PreferenceManager.getDefaultSharedPreferences(app).getString("registrationIdGCM", ""));
        JSONObject sent = server.received("token").get(0);
        assertEquals("new-token", sent.getString("token"));
        assertEquals("old-token", sent.getString("old_token"));
    }
}
