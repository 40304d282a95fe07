/*
 * Robolectric tests that drive MainActivity and DiscountActivity through their views, as a user
 * would, against the stub server from TestSupport, and check the favourites and news tabs. The
 * helpers work together: one opens a tab by the title shown on its header, one opens a discount's
 * details by clicking a list row and building DiscountActivity from the intent that click started,
 * and one renders a list as ids with expiry marks so a single string comparison checks order,
 * content and marking. Loads are asynchronous, so every list check waits with waitUntil.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.DataNews;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The favourites and news tabs of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndNewsTest extends TestSupport {

    /** Clicks the tab header with this title, as a user does. */
    private static void showTab(MainActivity main, int title) {
        // Every header whose title text equals the string resource is clicked; with distinct
        // titles that is one header, and clicking it runs the same listeners as a tap.
        TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View header = tabs.getChildTabViewAt(i);
            if (((TextView) header.findViewById(android.R.id.title)).getText().toString().equals(main.getString(title)))
                header.performClick();
        }
    }

    private static ActivityController<DiscountActivity> openDetails(MainActivity main, ListView list, int position) {
        // The row click reaches the list's item click listener, which starts the activity;
        // Robolectric only records that intent, so it is taken from the shadow and used to create
        // and resume DiscountActivity by hand.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DiscountActivity.class, intent).setup();
    }

    /** Ids of the rows in the list, with "x" after those shown as expired. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // For favourites 80, 79 (expired) and 78 this builds "80 79x 78 ", and trim drops the
        // trailing space.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(((DataDiscount) list.getAdapter().getItem(i)).id)
                    .append(row.findViewById(R.id.tv_expired).getVisibility() == View.VISIBLE ? "x " : " ");
        }
        return out.toString().trim();
    }

    @Test
    public void favouritesFromTheDetailsExpireFilterAndDeleteAcrossARestart() throws Exception {
        MainActivity main = startMain("US");
        ActivityController<DiscountActivity> details = openDetails(main, main.findViewById(R.id.lv_discounts), 0);
        ViewPager pager = details.get().findViewById(R.id.pager);
        // Each click on the favourite button applies to the page current at that moment, so this
        // marks the first three discounts of the pager.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            details.get().findViewById(R.id.btn_favorite).performClick();
        }
        details.pause().stop().destroy();
        // The stub server reads the same JSON from its own thread, so removal happens under its
        // lock; discount 79 then has no data on the server and must show as expired.
        synchronized (server.data()) {
            JSONArray stubDiscounts = server.data().getJSONArray("discounts");
            for (int i = 0; i < stubDiscounts.length(); i++) {
                if (stubDiscounts.getJSONObject(i).getInt("id") == 79)
                    stubDiscounts.remove(i);
            }
        }

        showTab(main, R.string.tab_favorites);
        ListView favorites = main.findViewById(R.id.lv_favorites);
        waitUntil(() -> rows(favorites).equals("80 79x 78"));
        // Opening the tab asks the server which stored ids still exist, sending them in list
        // order.
        assertEquals("80,79,78", server.received("isset").get(0).getString("ids"));

        // The upper-cased title still finds the row, so the search ignores case.
        String title = ((DataDiscount) favorites.getAdapter().getItem(2)).title;
        ((EditText) main.findViewById(R.id.ed_search_favorites)).setText(title.toUpperCase());
        assertEquals("78", rows(favorites));
        ((EditText) main.findViewById(R.id.ed_search_favorites)).setText("");

        // The long click removes the first row (80) with no confirmation, since the next line
        // checks the list straight away.
        favorites.getOnItemLongClickListener().onItemLongClick(favorites, favorites.getAdapter().getView(0, null, favorites), 0, 0);
        assertEquals("79x 78", rows(favorites));

        // A new MainActivity reopens on the tab last shown and reloads the favourites, expired
        // mark included.
        MainActivity restarted = startMain("US");
        TabHost tabs = restarted.findViewById(android.R.id.tabhost);
        assertEquals("favorites", tabs.getCurrentTabTag());
        ListView list = restarted.findViewById(R.id.lv_favorites);
        waitUntil(() -> rows(list).equals("79x 78"));
    }

    @Test
    public void favouritesFollowTheOrderOpenTheDetailsWithoutPagingAndARemovalThereShowsOnReturn() {
        app.discountOrderBy = 2; // title ascending
        app.isFirstRun = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView discounts = main.findViewById(R.id.lv_discounts);
        waitUntil(() -> discounts.getCount() > 0);
        // Rows 3 and 5 in title order; they are favourited in reverse order, yet the favourites
        // list shows them first then second, so it follows the sort order and not the order of
        // adding.
        int first = ((DataDiscount) discounts.getItemAtPosition(3)).id;
        int second = ((DataDiscount) discounts.getItemAtPosition(5)).id;
        ActivityController<DiscountActivity> details = openDetails(main, discounts, 5);
        details.get().findViewById(R.id.btn_favorite).performClick();
        details.pause().stop().destroy();
        details = openDetails(main, discounts, 3);
        details.get().findViewById(R.id.btn_favorite).performClick();
        details.pause().stop().destroy();
        showTab(main, R.string.tab_favorites);
        ListView favorites = main.findViewById(R.id.lv_favorites);
        waitUntil(() -> rows(favorites).equals(first + " " + second));

        // Stopping the main screen makes the later restart run onRestart, onStart and onResume,
        // which must reload the favourites.
        controller.pause().stop();
        details = openDetails(main, favorites, 1);
        // Opened from the favourites, the pager holds just the two favourites, positioned on the
        // clicked one.
        assertEquals(2, app.detailList.size());
        ViewPager pager = details.get().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // A 300 ms pause lets any delayed arrow update run before checking that no right arrow
        // shows on the last page.
        long settled = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(View.GONE, details.get().findViewById(R.id.img_right).getVisibility());
        details.get().findViewById(R.id.btn_favorite).performClick();
        details.pause().stop().destroy();
        controller.restart().start().resume();

        // After the details remove the second favourite, only the first remains once the main
        // screen resumes.
        waitUntil(() -> rows(favorites).equals("" + first));
    }

    @Test
    public void newsAreMarkedNewUntilTheNextVisitAndANewsOfAShopOpensItsDiscounts() {
        // News dated after this stored time count as new.
        app.lastNewsDateLong = 1719500000L;
        MainActivity main = startMain("US");

        showTab(main, R.string.tab_news);
        ListView news = main.findViewById(R.id.lv_news);
        waitUntil(() -> news.getCount() == 6);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            DataNews item = (DataNews) news.getAdapter().getItem(i);
            boolean marked = news.getAdapter().getView(i, null, news).findViewById(R.id.img_new).getVisibility() == View.VISIBLE;
            marks.append(item.id).append(marked ? "new " : " ");
        }
        // Of the six news, only 5 and 1 carry the new mark.
        assertEquals("5new 1new 3 2 4 6", marks.toString().trim());
        // The visit stores the date of the newest news, so the next visit marks none.
        assertEquals(1720500000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastNewsDateLong", 0));

        showTab(main, R.string.tab_discounts);
        showTab(main, R.string.tab_news);
        // Switching away and back sends a second news request, and with the stored date moved no
        // item is new.
        waitUntil(() -> server.received("news").size() == 2 && news.getCount() == 6
                && !((DataNews) news.getAdapter().getItem(0)).isNew);
        for (int i = 0; i < 6; i++)
            assertEquals(View.GONE, news.getAdapter().getView(i, null, news).findViewById(R.id.img_new).getVisibility());

        // The click listener works from the position alone, so no row view is passed.
        news.performItemClick(null, 2, 2); // news 3 names no shop
        assertEquals("news", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        news.performItemClick(null, 1, 1); // news 1: TechWorld
        assertEquals("discounts", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        ListView discounts = main.findViewById(R.id.lv_discounts);
        // The last actions request must name shop 1 and the list must show its discounts, so the
        // check passes only once the shop's load has arrived.
        waitUntil(() -> server.received("actions").get(server.received("actions").size() - 1).optInt("shop") == 1
                && discounts.getCount() > 0 && ((DataDiscount) discounts.getAdapter().getItem(0)).shop_id == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_shop).getVisibility());
    }
}
