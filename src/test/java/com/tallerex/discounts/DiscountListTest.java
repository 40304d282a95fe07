/*
 * Robolectric tests of the main discount list for the US against the stub server. They cover
 * loading further pages as the list nears its end, the row-style switch, search highlighting, the
 * filter dialog's sort and price bounds, and a shop's discounts narrowed by category. Each test
 * acts through the views and waits until the list or the server's last query shows the effect. It
 * then checks the rows, the query that was sent and the kept state, such as preferences.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.tallerex.discounts.base.DataDiscount;
import com.tallerex.discounts.base.DataSpinerPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The discount list and its filter, sort and shop categories.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountListTest extends TestSupport {

    private MainActivity activity;
    private ListView list;

    /**
     * Each test starts from a fresh main activity with the first page of 30 rows.
     */
    @Before
    public void setUp() {
        activity = startMain("US");
        list = activity.findViewById(R.id.lv_discounts);
    }

    private DataDiscount item(int position) {
        return (DataDiscount) list.getAdapter().getItem(position);
    }

    /**
     * Shows the row four from the end, as scrolling down to the end does on the way.
     */
    private void scrollToEnd() {
        // With 30 rows this selects row 26; with 60 it selects row 56.
        list.setSelection(list.getCount() - 4);
    }

    @Test
    public void pagesLoadAtTheEndUntilAShortPage() {
        // The second page makes 60 rows, and its first row (row 30) has id 50; the third page
        // makes 80, and the last row has id 1.
        scrollToEnd();
        waitUntil(() -> list.getCount() == 60);
        assertEquals(50, item(30).id);
        scrollToEnd();
        waitUntil(() -> list.getCount() == 80);
        assertEquals(1, item(79).id);

        // The third page held 20, fewer than 30, so scrolling again must send no request; the
        // half-second wait gives any request time to arrive.
        int requests = server.received("actions").size();
        scrollToEnd();
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(requests, server.received("actions").size());
        assertEquals(80, list.getCount());
    }

    @Test
    public void styleSwitchRedrawsRowsAndSearchMarksItsWords() {
        // Style 1 gives each row the id 1 and no shop image; the wait covers the redraw.
        activity.findViewById(R.id.btn_style).performClick();
        waitUntil(() -> list.getChildAt(0).getId() == 1);
        assertEquals(1, app.discoutStyle);
        assertEquals(1, list.getChildAt(0).getId());
        assertNull(list.getChildAt(0).findViewById(R.id.img_shop));

        ((EditText) activity.findViewById(R.id.ed_search)).setText("Running Shoes");
        // The search text goes to the server as the query's search field, and only two rows come
        // back.
        activity.findViewById(R.id.btn_search).performClick();
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Running Shoes", lastQuery().optString("search"));

        // Waits until the first shown row is the first item, so the marks are read from a row of
        // the new results.
        waitUntil(() -> ((DataDiscount) list.getItemAtPosition(list.getFirstVisiblePosition())).id == item(0).id);
        Spanned title = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText();
        BackgroundColorSpan[] marks = title.getSpans(0, title.length(), BackgroundColorSpan.class);
        // Exactly one background span marks the searched phrase in the title, whatever its case.
        assertEquals(1, marks.length);
        assertEquals("running shoes", title.subSequence(title.getSpanStart(marks[0]), title.getSpanEnd(marks[0])).toString().toLowerCase());
    }

    private Dialog openFilter() {
        activity.findViewById(R.id.btn_filter).performClick();
        waitUntil(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void filterSortsAndBoundsPricesThenAnyPriceDropsTheBounds() throws Exception {
        Dialog filter = openFilter();
        // radio1 is sent as order 1, and the loop checks that prices fall down the list within the
        // bounds.
        filter.findViewById(R.id.radio1).performClick();
        ((EditText) filter.findViewById(R.id.ed_min)).setText("10");
        ((EditText) filter.findViewById(R.id.ed_max)).setText("50");
        filter.findViewById(R.id.ll_apply).performClick();
        waitUntil(() -> lastQuery().has("price_min") && list.getCount() < 30);

        assertEquals(1, lastQuery().getInt("order"));
        assertEquals("50", lastQuery().getString("price_max"));
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(item(i - 1).price >= item(i).price && item(i).price >= 10 && item(0).price <= 50);
        // Applying marks the filter as used and keeps order 1 in the default preferences, where 7
        // is read when the value is absent.
        assertTrue(app.isClikedOnFilter);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("discountOrderBy", 7));

        // Reopening shows the kept minimum. radio0 with the direction switched is sent as order 2,
        // and any price drops both bounds, bringing back all 30 rows.
        filter = openFilter();
        assertEquals("10", ((EditText) filter.findViewById(R.id.ed_min)).getText().toString());
        filter.findViewById(R.id.radio0).performClick();
        filter.findViewById(R.id.btn_sort_dir).performClick();
        filter.findViewById(R.id.btn_any_price).performClick();
        filter.findViewById(R.id.ll_apply).performClick();
        waitUntil(() -> !lastQuery().has("price_min") && list.getCount() == 30);

        assertEquals(2, lastQuery().getInt("order"));
        assertFalse(lastQuery().has("price_max"));
        assertTrue(item(0).title.compareToIgnoreCase(item(1).title) <= 0);
    }

    @Test
    public void aShopsCategorySpinnerNarrowsItsDiscounts() {
        // Shop 1 is TechWorld with 16 discounts; its category spinner starts with an entry whose
        // id is -1.
        activity.showShopDiscounts(1);
        waitUntil(() -> list.getCount() == 16);
        assertEquals("TechWorld", ((TextView) activity.findViewById(R.id.tv_shop)).getText().toString());

        Spinner spinner = activity.findViewById(R.id.sp_categories);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(-1, ((DataSpinerPair) spinner.getItemAtPosition(0)).id);
        // Finds the spinner position of category id 2, starting after the first entry.
        int phones = 1;
        while (((DataSpinerPair) spinner.getItemAtPosition(phones)).id != 2)
            phones++;
        spinner.setSelection(phones);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, phones, phones);
        waitUntil(() -> list.getCount() < 16);
        for (int i = 0; i < list.getCount(); i++)
            assertEquals(2, item(i).category_id);

        // Choosing position 0, id -1, brings back all 16 of the shop's discounts.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        waitUntil(() -> list.getCount() == 16);

        // All shops removes the shop from the query and hides the shop bar, leaving the full 30
        // rows.
        activity.findViewById(R.id.tv_all_shops).performClick();
        waitUntil(() -> list.getCount() == 30 && !lastQuery().has("shop"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_shop).getVisibility());
    }
}
