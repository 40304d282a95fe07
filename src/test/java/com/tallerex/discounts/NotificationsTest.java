/*
 * Robolectric tests of keyword notifications in MainActivity. A notification is created from the
 * notify control after a search, which fills the dialog with the searched words; it is saved
 * either for the shops, optionally with a price range, or for the internet. A check against the
 * stub server counts the matches of each, and the counts show in the notifications tab. Clicking a
 * row opens its results, a long press offers edit and delete, and saving refuses bad input. setUp
 * starts the activity with US and keeps the notifications list for every test.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.tallerex.discounts.base.DataDiscountIntenet;
import com.tallerex.discounts.base.DataNotifications;
import com.tallerex.discounts.base.DataInternetShop;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Keyword notifications and the internet results with their merchant spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends TestSupport {

    private MainActivity activity;
    private ListView notifications;

    @Before
    public void setUp() {
        activity = startMain("US");
        notifications = activity.findViewById(R.id.lv_notifications);
    }

    /**
     * Opens the dialog from the search row with the words searched, as a user does.
     */
    private Dialog notifyFromSearch(String words) {
        ((EditText) activity.findViewById(R.id.ed_search)).setText(words);
        // The search must run first, so the notify dialog takes its words from it.
        activity.findViewById(R.id.btn_search).performClick();
        activity.findViewById(R.id.tv_notify).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void setRange(Dialog dialog, String min, String max) {
        // The price fields count only after this row is clicked, so it precedes typing them.
        dialog.findViewById(R.id.ll_use_price).performClick();
        ((EditText) dialog.findViewById(R.id.ed_min)).setText(min);
        ((EditText) dialog.findViewById(R.id.ed_max)).setText(max);
    }

    /**
     * Saves a shop notification with range 100 to 200 and then an internet one without a range,
     * and waits for both counts.
     */
    private void saveLocalAndInternet() {
        Dialog local = notifyFromSearch("shoes");
        assertEquals("shoes", ((EditText) local.findViewById(R.id.ed_notif)).getText().toString());
        setRange(local, "100", "200");
        local.findViewById(R.id.btn_save).performClick();
        assertFalse(local.isShowing());

        Dialog internet = notifyFromSearch("shoes");
        internet.findViewById(R.id.ll_inet).performClick();
        internet.findViewById(R.id.btn_save).performClick();
        assertFalse(internet.isShowing());

        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("notifications");
        // Both counts arrive asynchronously: 2 shop discounts for row 0 and 4 internet offers for
        // row 1.
        waitUntil(() -> notifications.getCount() == 2 && row(1).endsWith(", On the internet") && row(1).startsWith("4 ")
                && row(0).startsWith("2 "));
    }

    private String row(int position) {
        // Each row is a map; its "count" entry holds text such as "2 discounts, In the shops".
        return ((Map<?, ?>) notifications.getAdapter().getItem(position)).get("count").toString();
    }

    private void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void savedFromASearchAndCountedByTheCheck() {
        saveLocalAndInternet();

        List<DataNotifications> stored = app.mDBConnector.Notification.getList();
        assertEquals(1, stored.get(0).id);
        assertEquals(2, stored.get(1).id);
        assertTrue(stored.get(0).isLocal);
        assertEquals("US", stored.get(0).country);
        assertEquals(100, stored.get(0).min_price);
        assertEquals(200, stored.get(0).max_price);
        assertFalse(stored.get(1).isLocal);
        assertEquals("2 discounts, In the shops", row(0));
        assertEquals("shoes", ((Map<?, ?>) notifications.getAdapter().getItem(0)).get("keywords"));

        List<JSONObject> asked = server.received("internet");
        JSONObject internet = asked.get(asked.size() - 1);
        assertEquals("shoes", internet.optString("keywords"));
        // The internet notification was saved without a range, so its request carries 0 as the
        // maximum price.
        assertEquals(0, internet.optInt("price_max"));
    }

    @Test
    public void localResultsSearchTheDiscountList() {
        saveLocalAndInternet();
        // The shop row switches to the discounts tab and repeats the search with the stored words
        // and price range.
        click(notifications, 0);

        ListView discounts = activity.findViewById(R.id.lv_discounts);
        waitUntil(() -> discounts.getCount() == 2);
        assertEquals("discounts", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("shoes", ((EditText) activity.findViewById(R.id.ed_search)).getText().toString());
        JSONObject query = lastQuery();
        assertEquals("shoes", query.optString("search"));
        assertEquals(100, query.optInt("price_min"));
        assertEquals(200, query.optInt("price_max"));
    }

    @Test
    public void internetResultsNarrowToOneMerchantAndOpenTheLink() {
        saveLocalAndInternet();
        // The internet row shows its results in the notifications tab instead of switching tabs.
        click(notifications, 1);

        ListView offers = activity.findViewById(R.id.lv_inet_discounts);
        Spinner shops = activity.findViewById(R.id.sp_inet_shops);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_inet_results).getVisibility());
        assertEquals(4, offers.getCount());
        // Position 0 of the merchant spinner shows all offers (selecting it brings back 4), and
        // the later entries are single merchants with their offer counts.
        assertEquals(4, shops.getCount());
        DataInternetShop shoeStation = (DataInternetShop) shops.getItemAtPosition(1);
        assertEquals("ShoeStation", shoeStation.name);
        assertEquals(2, shoeStation.count);

        shops.setSelection(1);
        waitUntil(() -> offers.getCount() == 2);
        for (int i = 0; i < 2; i++)
            assertEquals("ShoeStation", ((DataDiscountIntenet) offers.getItemAtPosition(i)).merchant);
        shops.setSelection(0);
        waitUntil(() -> offers.getCount() == 4);

        // An offer opens its link in a viewing activity.
        click(offers, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(((DataDiscountIntenet) offers.getItemAtPosition(0)).link, opened.getDataString());

        activity.findViewById(R.id.tv_notif_back).performClick();
        assertEquals(View.VISIBLE, notifications.getVisibility());
    }

    private AlertDialog longPress(int position) {
        // The long-press handler is called directly; item 0 of the menu it shows edits and item 1
        // deletes.
        notifications.getOnItemLongClickListener().onItemLongClick(notifications, null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editClearsTheStoredResultAndDeleteRemoves() {
        saveLocalAndInternet();
        // With the server stopped, the edited notification cannot be counted again, which exposes
        // the cleared result.
        server.stop();

        shadowOf(longPress(1)).clickOnItem(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog for an internet notification hides the shop options.
        assertEquals(View.GONE, edit.findViewById(R.id.ll_local).getVisibility());
        ((EditText) edit.findViewById(R.id.ed_notif)).setText("phone");
        edit.findViewById(R.id.btn_save).performClick();
        assertFalse(edit.isShowing());
        waitUntil(() -> row(1).startsWith("0 "));
        DataNotifications edited = app.mDBConnector.Notification.getNotif(2);
        assertEquals("phone", edited.keywords);
        assertFalse(edited.isLocal);
        // Editing empties the stored result, so the row shows a count of 0.
        assertEquals("", app.mDBConnector.Notification.getResultString(2));

        shadowOf(longPress(0)).clickOnItem(1);
        // Deleting row 0 leaves only the edited notification, in the list and in the database.
        assertEquals(1, notifications.getCount());
        assertEquals("phone", ((Map<?, ?>) notifications.getAdapter().getItem(0)).get("keywords"));
        assertEquals(1, app.mDBConnector.Notification.getList().size());
    }

    @Test
    public void saveRefusesAnEmptyKeywordAndMinAboveMax() {
        Dialog dialog = notifyFromSearch("");
        dialog.findViewById(R.id.btn_save).performClick();
        // An empty keyword keeps the dialog open.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.ed_notif)).setText("shoes");
        setRange(dialog, "200", "100");
        dialog.findViewById(R.id.btn_save).performClick();
        // A minimum above the maximum also keeps it open, and nothing has been stored.
        assertTrue(dialog.isShowing());
        assertEquals(0, app.mDBConnector.Notification.getList().size());
    }
}
