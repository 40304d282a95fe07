/*
 * Robolectric tests that start the main list for the US, click a row, and build a DiscountActivity
 * from the intent that the click starts, so each test reaches the details screen the way a user
 * does. Each test then acts on the pager of discount pages and checks three things: how the pager
 * loads further pages from the stub server, what that server records (actions, events, view
 * counts), and which intents the activity starts. Two helpers find a built page view by its shown
 * title and a stub discount by its id in the server's data.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tallerex.discounts.map.MapActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


/**
 * The details of a discount, opened from the list as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountDetailsTest extends TestSupport {

    private MainActivity main;
    private ListView list;

    /**
     * Each test starts from a fresh main activity, so list positions line up with the first page
     * of stub discounts.
     */
    @Before
    public void setUp() {
        main = startMain("US");
        list = main.findViewById(R.id.lv_discounts);
    }

    /**
     * Passes a freshly built row view as the clicked view, then sets up the details activity from
     * the intent the click started. The controller is returned so a test can also pause, stop and
     * destroy that activity.
     */
    private ActivityController<DiscountActivity> open(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DiscountActivity.class, intent).setup();
    }

    /** The page view of the discount with this title. */
    private static View page(ViewPager pager, String title) {
        // Only pages the pager has already built as children are searched, so a page far from the
        // current item is not found yet and callers wait for it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView desk = pager.getChildAt(i).findViewById(R.id.tv_desk);
            if (desk != null && desk.getText().toString().equals(title))
                return pager.getChildAt(i);
        }
        return null;
    }

    /**
     * Reads the server's live data, so a later call sees changes such as a raised view count;
     * returns null when no discount has that id.
     */
    private JSONObject stubDiscount(int id) throws Exception {
        JSONArray discounts = server.data().getJSONArray("discounts");
        for (int i = 0; i < discounts.length(); i++) {
            if (discounts.getJSONObject(i).getInt("id") == id)
                return discounts.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void arrowsSwipesMorePagesUntilTheLastAndTheGallery() {
        // the first try at the next page finds no server; the next try asks for that page again
        System.setProperty("discounts.api", "http://127.0.0.1:1/discounts/api2.php");
        // With the unreachable address set, the activity's first request for the next page fails.
        DiscountActivity details = open(27).get();
        ViewPager pager = details.findViewById(R.id.pager);
        assertEquals(27, pager.getCurrentItem());
        // The pending tasks finish before the real address is restored, so the failed try runs
        // against port 1.
        waitForTasks();
        System.setProperty("discounts.api", server.api());

        // One arrow click moves exactly one page. Reaching 28 of the 30 loaded items fetches the
        // next page, which the query asks for as page 1, and the count becomes 60.
        details.findViewById(R.id.img_right).performClick();
        assertEquals(28, pager.getCurrentItem());
        waitUntil(() -> pager.getAdapter().getCount() == 60);
        assertEquals(1, lastQuery().optInt("page"));
        details.findViewById(R.id.img_left).performClick();
        assertEquals(27, pager.getCurrentItem());

        // Going to 57 brings the third page, which holds only 20 items (60 to 80), so it is short
        // and 79 is the last item.
        pager.setCurrentItem(57);
        waitUntil(() -> pager.getAdapter().getCount() == 80);
        pager.setCurrentItem(79);
        // Counting requests, waiting half a second and counting again checks that reaching the
        // last item sends no further request; the right arrow is also hidden there.
        int requests = server.received("actions").size();
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(requests, server.received("actions").size());
        assertEquals(View.GONE, details.findViewById(R.id.img_right).getVisibility());

        // discount 72, with two extra pictures, is at 8 on the first page
        pager.setCurrentItem(8);
        // Waits until the pager has built the page at 8, since it builds pages only near the
        // current item.
        waitUntil(() -> page(pager, app.detailList.get(8).title) != null);
        ViewPager gallery = page(pager, app.detailList.get(8).title).findViewById(R.id.view_pager_img);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // Three gallery pages: the main picture plus the two extra ones.
        assertEquals(3, gallery.getAdapter().getCount());
    }

    @Test
    public void openCountsTheViewAndStartsTheLink() throws Exception {
        DiscountActivity details = open(0).get();
        // The count is read before the click, so the test can wait for exactly views + 1 in the
        // server's data; discount 80 is the one at position 0.
        int views = stubDiscount(80).getInt("views");

        page(details.findViewById(R.id.pager), app.detailList.get(0).title).findViewById(R.id.img_open).performClick();
        waitUntil(() -> {
            try {
                return stubDiscount(80).getInt("views") == views + 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Besides counting the view, the click sends one link_out event for promo 80 and starts a
        // view intent for the discount's link.
        waitUntil(() -> server.received("events").size() == 1);
        assertEquals("link_out", server.received("events").get(0).optString("userAction"));
        assertEquals("80", server.received("events").get(0).optString("promoID"));
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(stubDiscount(80).getString("link")), link.getData());
    }

    @Test
    public void favouriteIsKeptAcrossARestart() {
        ActivityController<DiscountActivity> first = open(0);
        Button favorite = first.get().findViewById(R.id.btn_favorite);
        favorite.performClick();
        assertEquals(app.getString(R.string.favorite_delete), favorite.getText().toString());
        // Destroying the first activity before reopening makes the second one read the favourite
        // from what was kept, not from the same screen.
        first.pause().stop().destroy();

        ActivityController<DiscountActivity> second = open(0);
        favorite = second.get().findViewById(R.id.btn_favorite);
        assertEquals(app.getString(R.string.favorite_delete), favorite.getText().toString());
        favorite.performClick();
        second.pause().stop().destroy();

        // The third opening shows add again, so removing the favourite is kept as well.
        favorite = open(0).get().findViewById(R.id.btn_favorite);
        assertEquals(app.getString(R.string.favorite_add), favorite.getText().toString());
    }

    @Test
    public void shareSendsThePictureAndTheShopMenuSubscribesAndOpensReviews() throws Exception {
        DiscountActivity details = open(0).get();
        int shop = app.detailList.get(0).shop_id;

        // Share opens a dialog whose other-sharing row starts a chooser; the test waits because
        // the chooser may come only after some work.
        details.findViewById(R.id.img_share).performClick();
        Dialog sharing = ShadowDialog.getLatestDialog();
        sharing.findViewById(R.id.ll_other_sharing).performClick();
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // a content uri that the receiving app may read: a file uri fails to start on Android 7+
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, picture.getScheme());
        // The read grant and a readable, non-empty stream check that the receiving app can open
        // the picture.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(app.getContentResolver().openInputStream(picture).available() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.detailList.get(0).title));

        View page = page(details.findViewById(R.id.pager), app.detailList.get(0).title);
        // Menu items are chosen by their string ids; subscribing shows up in the shop's stored
        // signed status.
        page.findViewById(R.id.ll_shop_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.shop_menu_subcribe, 0);
        assertTrue(app.mDBConnector.Shops.getSignedSatus(shop));

        page.findViewById(R.id.ll_shop_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.shop_menu_comments, 0);
        // Comments opens MapActivity on tab 2, passing the shop's id, name and logo as stored for
        // that shop.
        Intent reviews = shadowOf(details).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals(2, reviews.getIntExtra("startTab", 0));
        assertEquals(shop, reviews.getIntExtra("shopId", 0));
        assertEquals(app.mDBConnector.Shops.getName(shop), reviews.getStringExtra("shopName"));
        assertEquals(app.mDBConnector.Shops.getImg(shop), reviews.getStringExtra("shopLogo"));
    }
}
