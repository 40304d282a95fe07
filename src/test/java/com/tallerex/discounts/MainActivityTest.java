/*
 * Robolectric tests of how MainActivity picks its country: a first start takes the device's
 * country, shows the details and countries dialogs, and saves the country chosen there; a later
 * start keeps the saved country without asking; and when the server cannot be reached the error
 * dialog shows and the first run stays pending.
 */
package com.tallerex.discounts;

import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.tallerex.discounts.base.DataContry;
import com.tallerex.discounts.base.DataDiscount;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Collects the shop of each listed discount, so a test can check that all belong to the chosen
     * country's shops.
     */
    private static List<Integer> shopIds(ListView list) {
        Integer[] ids = new Integer[list.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((DataDiscount) list.getAdapter().getItem(i)).shop_id;
        return Arrays.asList(ids);
    }

    @Test
    public void firstStartShowsTheDeviceCountryThenTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_discounts);
        waitUntil(() -> list.getAdapter().getCount() > 0);

        // With no saved country, the country is taken from the device, which is US under
        // Robolectric's default locale.
        assertEquals("US", app.selectedCountry);
        assertEquals("1,2,3,4,5,6,7", app.mDBConnector.Shops.getShopsIds("US"));
        assertEquals("Phones", app.mDBConnector.Categories.getName(2));
        assertEquals(30, list.getAdapter().getCount());
        assertEquals(80, ((DataDiscount) list.getAdapter().getItem(0)).id);
        assertTrue(shownDialogWith(R.id.tv_details) != null);

        Dialog countries = shownDialogWith(R.id.lv_countries);
        ListView lv = countries.findViewById(R.id.lv_countries);
        int ua = 0;
        // Walks the countries list until the UA entry; without one it would run past the end and
        // throw.
        while (!((DataContry) lv.getAdapter().getItem(ua)).code.equals("UA"))
            ua++;
        lv.performItemClick(lv.getAdapter().getView(ua, null, lv), ua, ua);
        // Ukrainian discounts have ids above 100 while the US list starts at 80, so this waits for
        // the reload after the choice.
        waitUntil(() -> list.getAdapter().getCount() > 0 && ((DataDiscount) list.getAdapter().getItem(0)).id > 100);

        assertEquals("Ukraine", ((TextView) activity.findViewById(R.id.tv_country)).getText().toString());
        for (int shop : shopIds(list))
            assertTrue(shop == 11 || shop == 14 || shop == 15);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("UA", sp.getString("selectedCountry", ""));
        // The chosen country is saved and the first run ends only after a country was picked.
        assertFalse(sp.getBoolean("isFirstRun", true));
    }

    @Test
    public void laterStartKeepsTheSavedCountryWithoutAsking() {
        MainActivity activity = startMain("DE");
        ListView list = activity.findViewById(R.id.lv_discounts);

        assertEquals(8, list.getAdapter().getCount());
        assertTrue(shownDialogWith(R.id.lv_countries) == null);
        assertTrue(shownDialogWith(R.id.tv_details) == null);
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsTheFirstRun() {
        // Stopped before the activity starts, so its first request already fails.
        server.stop();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shownDialogWith(R.id.btn_ok) != null);

        TextView message = shownDialogWith(R.id.btn_ok).findViewById(R.id.tv_message);
        assertEquals(activity.getString(R.string.error_host_problem), message.getText().toString());
        // The failed start neither ends the first run nor asks for a country.
        assertTrue(app.isFirstRun);
        assertTrue(shownDialogWith(R.id.lv_countries) == null);
    }
}
