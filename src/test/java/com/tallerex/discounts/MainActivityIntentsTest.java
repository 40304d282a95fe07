/*
 * Robolectric tests for the ways MainActivity is opened and what it schedules and offers: intents
 * whose action is a JSON payload (type 1 for a shop, type 2 for a discount), the reminder alarm
 * and its notification, the share dialog and the rate prompt. setUp gives every test a saved
 * country with the first run over, so no country choice comes first. Server requests are read back
 * from the stub server after waiting for them.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.utils.DownloadAndShortcutTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The intents that open MainActivity (shop shortcut, push), its reminder, the share-app control and
 * the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentsTest extends TestSupport {

    @Before
    public void setUp() {
        app.selectedCountry = "US";
        app.isFirstRun = false;
    }

    /**
     * An empty list answers false, so a caller waiting on it keeps waiting for the load instead of
     * passing on nothing.
     */
    private static boolean listIsOfShop(ListView list, int shop) {
        if (list.getAdapter().getCount() == 0)
            return false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DataDiscount) list.getAdapter().getItem(i)).shop_id != shop)
                return false;
        }
        return true;
    }

    @Test
    public void shopShortcutAndShopPushOpenThatShopsDiscountsAlsoInARunningScreen() {
        // As DownloadAndShortcutTask makes it.
        Intent shortcut = new Intent(app, MainActivity.class).setAction("{\"type\":1,\"id\":3}")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        ListView list = controller.get().findViewById(R.id.lv_discounts);
        waitUntil(() -> listIsOfShop(list, 3));

        // A shop push reaches the running screen; only the push posts its event.
        controller.newIntent(new Intent(app, MainActivity.class).setAction("{\"type\":1,\"id\":5,\"img\":\"x\"}"));
        // newIntent hands the push to the already created activity; as only the push payload has
        // an "img" key, one event in total shows the shortcut posted none.
        waitUntil(() -> listIsOfShop(list, 5) && !server.received("events").isEmpty());
        assertEquals(1, server.received("events").size());
        assertEquals("5", server.received("events").get(0).optString("shop"));
    }

    @Test
    public void discountPushOpensItInDiscountActivityAndPostsThePushEvent() throws Exception {
        Intent push = new Intent(app, MainActivity.class).setAction("{\"type\":2,\"id\":12,\"img\":\"x\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();

        Intent[] opened = new Intent[1];
        // The lambda may not assign a local variable, so the captured intent goes into a
        // one-element array.
        waitUntil(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DiscountActivity.class.getName(), opened[0].getComponent().getClassName());
        // The details receive a list holding only the pushed discount.
        assertEquals(12, app.detailList.get(0).id);
        assertEquals(1, app.detailList.size());

        waitUntil(() -> !server.received("events").isEmpty());
        JSONObject event = server.received("events").get(0);
        assertEquals("push_click", event.getString("userAction"));
        assertEquals("12", event.getString("promoID"));
        // The payload names no shop; shop 1 comes from the discount's own data.
        assertEquals("1", event.getString("shop"));
    }

    @Test
    public void eachStartReplacesTheReminderWhoseBroadcastPostsTheNotification() {
        // Taken before the starts, so the trigger time can be bounded on both sides.
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two starts leave one alarm, so each start replaces the earlier reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        long days = MainActivity.REMINDER_AFTER_DAYS * AlarmManager.INTERVAL_DAY;
        // The trigger must lie REMINDER_AFTER_DAYS days after some moment between the two clock
        // readings.
        assertTrue(alarm.getTriggerAtMs() >= before + days && alarm.getTriggerAtMs() <= System.currentTimeMillis() + days);

        alarms.fireAlarm(alarm);
        // Firing sends the broadcast; idling the main looper lets the receiver run and post the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.local_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void shareAppControlOpensTheSharingDialogWhoseItemsStartTheirIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tv_share_app).performClick();
        Dialog sharing = shownDialogWith(R.id.ll_sms);

        sharing.findViewById(R.id.ll_mail).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The shared text ends with the store link for the app's package.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.tallerex.discounts"));

        sharing.findViewById(R.id.ll_sms).performClick();
        assertEquals("vnd.android-dir/mms-sms", shadowOf(app).getNextStartedActivity().getType());
        sharing.findViewById(R.id.ll_twitter).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet"));
    }

    @Test
    public void ratePromptShowsOnlyAfterItsDaysAndRateOpensTheStore() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shownDialogWith(R.id.ll_head));

        // Moving the first start back one day past RATE_AFTER_DAYS makes the next start exceed the
        // threshold.
        app.firstStartTime -= (MainActivity.RATE_AFTER_DAYS + 1) * AlarmManager.INTERVAL_DAY;
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog rating = shownDialogWith(R.id.ll_head);
        rating.findViewById(R.id.btn_ok).performClick();

        assertEquals("market://details?id=com.tallerex.discounts", shadowOf(app).getNextStartedActivity().getDataString());
        // Rating closes the dialog and stores isRate, which the next line reads back.
        assertFalse(rating.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isRate", false));
    }
}
