/*
 * Robolectric tests of the shops, categories and signups tabs of MainActivity against the stub
 * server. The shops list has fast filters (all, last visited, popular, subscribed) whose rows
 * carry section headers, and a popup menu per row that hides a shop, subscribes, shows only new
 * discounts, opens the map or reviews, adds a launcher shortcut or swaps the shown region. The
 * helpers read shop ids from any list: the id itself for shops and regions, the shop of each
 * discount for discount lists. Effects are checked in the discounts tab and in the last query sent
 * to the server.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallerex.discounts.base.DataCategory;
import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.DataShops;
import com.tallerex.discounts.map.MapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ShopTabsTest extends TestSupport {

    private MainActivity activity;
    private ListView shops;

    private void start(String country) {
        activity = startMain(country);
        shops = activity.findViewById(R.id.lv_shops);
        // Every test waits here for the shops to load before touching the list.
        waitUntil(() -> shops.getAdapter().getCount() > 0);
    }

    private void tab(String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Shop and region rows give their own id; discount rows give their shop's id.
            ids.add(item instanceof DataShops ? ((DataShops) item).id : ((DataDiscount) item).shop_id);
        }
        return ids;
    }

    /**
     * Reads the list right after the click, so the fast filters must apply without a load.
     */
    private List<Integer> filter(int id) {
        activity.findViewById(id).performClick();
        return ids(shops);
    }

    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String section(int position) {
        TextView section = row(shops, position).findViewById(R.id.tv_section);
        // A header shows only on the first row of a section; other rows give null.
        return section.getVisibility() == View.VISIBLE ? section.getText().toString() : null;
    }

    private void menu(int position, int item) {
        row(shops, position).findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items are looked up by the id of their title string, and the listener is called
        // directly on the popup's item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Waits until the discounts tab lists discounts of these shops only. */
    private void discountsOnlyOf(Integer... shopIds) {
        ListView discounts = activity.findViewById(R.id.lv_discounts);
        // Passes once the list is non-empty and every listed discount belongs to one of these
        // shops; not every shop needs to appear.
        waitUntil(() -> discounts.getAdapter().getCount() > 0 && Arrays.asList(shopIds).containsAll(ids(discounts)));
    }

    @Test
    public void fastFiltersListTheirShopsAndARowOpensItsDiscounts() {
        start("US");
        // all: the best 3 (by rating before any visit) on top, then A-Z
        assertEquals(Arrays.asList(1, 6, 3, 3, 4, 7, 6, 2, 1, 5), ids(shops));
        assertEquals(activity.getString(R.string.section_best), section(0));
        assertEquals(activity.getString(R.string.section_alphabetical), section(3));
        assertEquals(null, section(4));
        // Before any visit the last-shops filter is empty.
        assertEquals(Arrays.asList(), filter(R.id.tv_fast_filter_last));
        assertEquals(Arrays.asList(1, 6, 3, 2, 5, 4, 7), filter(R.id.tv_fast_filter_popular));
        assertEquals(activity.getString(R.string.section_populars), section(0));
        assertEquals(Arrays.asList(), filter(R.id.tv_fast_filter_signed));

        filter(R.id.tv_fast_filter_all);
        // Row 9 is the last A-Z row, shop 5; clicking it opens its discounts.
        shops.performItemClick(row(shops, 9), 9, 9);
        assertEquals("discounts", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        discountsOnlyOf(5);
        assertEquals(5, lastQuery().optInt("shop"));
        assertEquals(Arrays.asList(5), filter(R.id.tv_fast_filter_last));
        assertEquals(activity.getString(R.string.section_last_shops), section(0));
        // After the visit, shop 5 heads the best section too.
        assertEquals(Arrays.asList(5, 1, 6, 3, 4, 7, 6, 2, 1, 5), filter(R.id.tv_fast_filter_all));
    }

    @Test
    public void shopMenuHidesSubscribesAndShowsOnlyNew() {
        start("US");
        tab("shops");
        // PageTurner Books, the A-Z list's 3rd row; its discounts head the list (id desc)
        menu(5, R.string.shop_menu_disable);
        tab("discounts");
        discountsOnlyOf(1, 2, 3, 4, 5, 6);
        assertEquals("1,2,3,4,5,6", lastQuery().optString("shops"));

        tab("shops");
        menu(5, R.string.shop_menu_subcribe);
        assertEquals(Arrays.asList(7), filter(R.id.tv_fast_filter_signed));

        // Under the subscribed filter row 0 is shop 7, and only-new shows one discount of it.
        menu(0, R.string.shop_menu_only_new);
        discountsOnlyOf(7);
        assertEquals(1, lastQuery().optInt("only_new"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_discounts)).getAdapter().getCount());
    }

    private void assertMapOpened(int startTab) {
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map opens on tab 1 from the map icon and on tab 2 from the reviews item.
        assertEquals(startTab, map.getIntExtra("startTab", 0));
        assertEquals(1, map.getIntExtra("shopId", 0));
        assertEquals("TechWorld", map.getStringExtra("shopName"));
        assertEquals(server.base() + "/img/blue.png", map.getStringExtra("shopLogo"));
    }

    @Test
    public void shopMenuOpensMapAndReviewsAndAddsAShortcut() {
        start("US");
        // Row 8 is TechWorld, shop 1.
        row(shops, 8).findViewById(R.id.img_show_map).performClick();
        assertMapOpened(1);
        menu(8, R.string.shop_menu_comments);
        assertMapOpened(2);

        menu(8, R.string.shop_menu_shortcut);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The shortcut broadcast comes once the logo is in hand, so the test waits for it.
        waitUntil(() -> !sent.isEmpty());
        Intent shortcut = sent.get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Discounts TechWorld", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut's action is the same shop payload MainActivity reads from a shop intent.
        assertEquals("{\"type\":1,\"id\":1}", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
        assertEquals(72, ((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        // The logo is kept in the external files directory, named by the shop id.
        assertTrue(new File(activity.getExternalFilesDir(null), "1.png").length() > 0);
    }

    @Test
    public void regionSwapPutsTheChosenRegionInTheList() {
        start("UA");
        tab("shops");
        // all three shops are the best ones too: MegaMart (Kyiv) heads both sections
        assertEquals(Arrays.asList(11, 14, 15, 15, 14, 11), ids(shops));
        menu(5, R.string.shop_menu_select_region);
        waitUntil(() -> shownDialogWith(R.id.list) != null);
        // Region choices are requested for MegaMart's group.
        assertEquals(1, server.received("regions").get(0).optInt("group_id"));
        ListView regions = shownDialogWith(R.id.list).findViewById(R.id.list);
        assertEquals(Arrays.asList(11, 12, 13), ids(regions));
        // Index 1 is region 12, Lviv.
        regions.performItemClick(row(regions, 1), 1, 1);

        // Region 12 takes the place of 11 in both sections.
        assertEquals(Arrays.asList(12, 14, 15, 15, 14, 12), ids(shops));
        // Name and region are separate views; the name keeps a trailing space.
        assertEquals("MegaMart ", ((TextView) row(shops, 5).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("(Lviv)", ((TextView) row(shops, 5).findViewById(R.id.tv_regions)).getText().toString());
        menu(5, R.string.shop_menu_subcribe);
        tab("discounts");
        discountsOnlyOf(12, 14, 15);
        assertEquals("12,14,15", lastQuery().optString("shops"));

        // the chosen region stays after a restart, still subscribed
        start("UA");
        // The restart queries with region 12 still in place of 11.
        assertEquals("12,14,15", lastQuery().optString("shops"));
        assertEquals(Arrays.asList(12), filter(R.id.tv_fast_filter_signed));

        // choosing the region already shown keeps its row and so its subscription
        menu(0, R.string.shop_menu_select_region);
        // Row 0 of the subscribed filter is shop 12; choosing index 1 picks the region already
        // shown.
        waitUntil(() -> shownDialogWith(R.id.list) != null);
        regions = shownDialogWith(R.id.list).findViewById(R.id.list);
        regions.performItemClick(row(regions, 1), 1, 1);
        start("UA");
        assertEquals(Arrays.asList(12), filter(R.id.tv_fast_filter_signed));
    }

    @Test
    public void findAShopByPartOfItsName() {
        start("US");
        tab("shops");
        AutoCompleteTextView find = activity.findViewById(R.id.ac_find_shop);
        find.requestFocus();
        find.setText("turn");
        // "turn" matches one shop by part of its name.
        waitUntil(() -> find.getAdapter().getCount() == 1);
        // the window never has focus here, so the text view leaves the drop-down to the user
        find.showDropDown();
        // The selection is set again on every check, since the drop-down may not take it until it
        // has laid out.
        waitUntil(() -> { find.setListSelection(0); return find.getListSelection() == 0; });
        // Completing with the selected shop opens its discounts in the discounts tab.
        find.performCompletion();
        discountsOnlyOf(7);
        assertEquals(7, lastQuery().optInt("shop"));
    }

    @Test
    public void askForAShopSendsTheRequest() {
        start("US");
        tab("shops");
        activity.findViewById(R.id.tv_add_shop).performClick();
        Dialog dialog = shownDialogWith(R.id.ed_message);
        ((TextView) dialog.findViewById(R.id.ed_message)).setText("Corner Shop, corner.example");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitUntil(() -> !server.received("shopRequest").isEmpty());
        JSONObject request = server.received("shopRequest").get(0);
        assertEquals("Corner Shop, corner.example", request.optString("message"));
        // The request sends the typed message together with the current country.
        assertEquals("US", request.optString("country"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void untickedCategoryLeavesTheDiscounts() {
        start("US");
        tab("categories");
        ListView categories = activity.findViewById(R.id.lv_categories);
        assertEquals("Books", ((DataCategory) categories.getAdapter().getItem(0)).name);
        ImageView checked = row(categories, 0).findViewById(R.id.img_checked);
        assertEquals(View.VISIBLE, checked.getVisibility());
        // The checkbox image tells ticked from unticked by its drawable resource.
        assertEquals(R.drawable.checked, shadowOf(checked.getDrawable()).getCreatedFromResId());
        checked.performClick();
        checked = row(categories, 0).findViewById(R.id.img_checked);
        assertEquals(R.drawable.checked_off, shadowOf(checked.getDrawable()).getCreatedFromResId());

        tab("discounts");
        // Books are PageTurner's only category, and its discounts head the list
        discountsOnlyOf(1, 2, 3, 4, 5, 6);
        // Commas around the list and the id make only a whole entry of 12 match, not 112 or 120.
        assertFalse(("," + lastQuery().optString("categories") + ",").contains(",12,"));
    }

    @Test
    public void subscriptionSearchAndToggleReachTheSignedFilter() {
        start("US");
        tab("signups");
        ListView signups = activity.findViewById(R.id.lv_signups);
        assertEquals(7, signups.getAdapter().getCount());
        ((TextView) activity.findViewById(R.id.ed_find_signup)).setText("BOOK");
        // "BOOK" finds the shop in upper case, so the signup search ignores case.
        assertEquals(Arrays.asList(7), ids(signups));
        signups.performItemClick(row(signups, 0), 0, 0);
        // Clicking a signup row subscribes and shows the tick.
        assertEquals(View.VISIBLE, row(signups, 0).findViewById(R.id.img_checked).getVisibility());

        tab("shops");
        assertEquals(Arrays.asList(7), filter(R.id.tv_fast_filter_signed));
        tab("signups");
        // A second click unsubscribes, so the shops list, still on the subscribed filter, becomes
        // empty.
        signups.performItemClick(row(signups, 0), 0, 0);
        tab("shops");
        assertEquals(Arrays.asList(), ids(shops));
    }
}
