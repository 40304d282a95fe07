/*
 * Tests the shop screen's tabs for shop 1 against the stub server's data: the address list with
 * distances, the map with its clusters, and the reviews with adding, deleting and voting. start
 * opens MapActivity the way the shop menus do and must run first, because activity is set there.
 * map() fetches the stub GoogleMap from the fragment, and answerPermission plays the user's reply
 * to the location request. Tests edit server.data() to add a store or drop reviews, which changes
 * what the app gets back.
 */
package com.tallerex.discounts.map;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.tallerex.discounts.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tallerex.discounts.R;
import com.tallerex.discounts.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends TestSupport {

    /**
     * Both location permissions, granted together when a test wants location allowed before the
     * activity starts.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private MapActivity activity;

    /** As the shop menus open it, for TechWorld (shop 1). */
    private ListView start(int startTab, int listId) {
        // Tests use startTab 1 for the addresses and 2 for the reviews; the logo link points at
        // the stub server.
        Intent intent = new Intent(app, MapActivity.class).putExtra("shopId", 1).putExtra("shopName", "TechWorld")
                .putExtra("shopLogo", server.base() + "/img/blue.png").putExtra("startTab", startTab);
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Runs work already posted to the main thread so the tabs are set up. The list's data
        // still arrives later, so callers wait with waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    private GoogleMap map() {
        // The one-element array lets the callback store the map. The looper is idled before map[0]
        // is read, so a callback posted to the main thread has run by then.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.markers_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its current data, so a row can
        // be checked even if the list never laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void answerPermission(int result) {
        // On a grant, the permissions are given to the app before the activity hears the answer,
        // so any check made inside onRequestPermissionsResult sees them. The results array holds
        // one entry per location permission.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void allowedLocationListsTheAddressesWithDistancesNearestFirst() throws Exception {
        // Adds Yonkers as a store of shop 1, so the address list grows from the stub's five stores
        // to six.
        server.data().getJSONArray("stores").put(new JSONObject().put("shopID", 1).put("lat", 40.9).put("long", -73.985).put("address", "Yonkers"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.748);
        here.setLongitude(-73.985);
        // The activity is expected to send this last known GPS fix to the server as its
        // coordinates and to measure distances from it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ListView list = start(1, R.id.list);
        answerPermission(PERMISSION_GRANTED);
        waitUntil(() -> list.getAdapter().getCount() == 6);

        assertEquals("40.748,-73.985", server.received("coordinates").get(0).getString("location"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            View row = row(list, i);
            // The distance text holds a line break, swapped for a space so each row reads as one
            // string. The background is named by the drawable resource it was made from.
            rows.add(text(row, R.id.tv_title) + " " + text(row, R.id.tv_distance).replace('\n', ' ')
                    + " " + shadowOf(row.findViewById(R.id.ll_distance).getBackground()).getCreatedFromResId()
                    + " " + row.findViewById(R.id.img_compass).getVisibility());
        }
        // Rows come nearest first. Distances under 1 km are in metres, others in kilometres to two
        // places, and anything past 100 km reads "100+ km". The background is green up to 1.94 km,
        // yellow at 16.88 km and red past 100 km. The compass is 0 (VISIBLE) for the three New
        // York rows and 8 (GONE) for the rest.
        int g = R.drawable.bg_distance_green9, y = R.drawable.bg_distance_yellow9, r = R.drawable.bg_distance_red9;
        assertEquals(Arrays.asList("350 5th Ave, New York 74 m " + g + " 0", "1 Times Square, New York 1.11 km " + g + " 0",
                "14th St, New York 1.94 km " + g + " 0", "Yonkers 16.88 km " + y + " 8",
                "Summer St 20, Boston 100+ km " + r + " 8", "Main St 1, Boston 100+ km " + r + " 8"), rows);
        // Marker titles are the addresses, in an order unlike the list's distance order, with the
        // added Yonkers store last.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map().getMarkers())
            titles.add(marker.getTitle());
        assertEquals(Arrays.asList("1 Times Square, New York", "350 5th Ave, New York", "14th St, New York",
                "Main St 1, Boston", "Summer St 20, Boston", "Yonkers"), titles);

        // moved near Yonkers: only it is under 3 km, with its bearing from here; New York's arrows go
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(40.91);
        moved.setLongitude(-73.99);
        // The update is delivered by a direct call, and the checks follow at once, so the list
        // must re-sort without waiting.
        activity.onLocationChanged(moved);
        assertEquals("Yonkers", text(row(list, 0), R.id.tv_title));
        Location store = new Location("");
        store.setLatitude(40.9);
        store.setLongitude(-73.985);
        // The arrow's rotation must equal Location.bearingTo from the new position to the Yonkers
        // store, within 0.01 degrees.
        assertEquals(moved.bearingTo(store), row(list, 0).findViewById(R.id.img_compass).getRotation(), 0.01);
        for (int i = 1; i < 6; i++)
            assertEquals(View.GONE, row(list, i).findViewById(R.id.img_compass).getVisibility());
    }

    @Test
    public void refusedLocationLoadsNoAddresses() {
        // No permission is granted beforehand, unlike the test below, where permission is granted
        // but no location is known.
        ListView list = start(1, R.id.list);
        answerPermission(PERMISSION_DENIED);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ListView comments = activity.findViewById(R.id.lv_comments);
        // tasks run one after another: once the reviews are in, an addresses load would have been sent
        waitUntil(() -> comments.getAdapter().getCount() == 3);
        // A refusal means no coordinates request is ever sent and the address list stays empty.
        assertTrue(server.received("coordinates").isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void withoutLocationDistancesAreUnknownAndClustersAndRowsLeadOnTheMap() {
        // Permission is granted but no last known location is set, so the five stub stores still
        // load, each with an unknown distance.
        shadowOf(app).grantPermissions(LOCATION);
        ListView list = start(1, R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("unknown", text(row(list, 0), R.id.tv_distance));
        assertEquals("unknown", text(row(list, 4), R.id.tv_distance));

        GoogleMap map = map();
        // At the starting zoom of 9, New York's three stores form a single marker titled with the
        // count, "3".
        assertEquals(9, map.getCameraPosition().zoom, 0);
        Marker newYork = null;
        for (Marker marker : map.getMarkers())
            if ("3".equals(marker.getTitle()))
                newYork = marker;
        // The click must be handled (true). The stub map moves its camera at once inside
        // animateCamera, so the zoom to 11 on the cluster can be checked right after the click.
        assertTrue(map.clickMarker(newYork));
        assertEquals(11, map.getCameraPosition().zoom, 0);
        assertEquals(newYork.getPosition(), map.getCameraPosition().target);

        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        // A tap on the third row, 14th St, must switch to the map tab. It centres on that store at
        // zoom 13 and opens that marker's info window and no other.
        shadowOf(list).performItemClick(2);
        assertEquals("map", tabs.getCurrentTabTag());
        assertEquals(new LatLng(40.7306, -73.9866), map.getCameraPosition().target);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        List<String> open = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (marker.isInfoWindowShown())
                open.add(marker.getTitle());
        assertEquals(Arrays.asList("14th St, New York"), open);
    }

    /**
     * Finds a review in the stub data by id, or returns null once it is gone. The delete test
     * waits on that null to know the server removed it.
     */
    private JSONObject review(int id) {
        JSONArray reviews = server.data().optJSONArray("reviews");
        for (int i = 0; i < reviews.length(); i++)
            if (reviews.optJSONObject(i).optInt("id") == id)
                return reviews.optJSONObject(i);
        return null;
    }

    @Test
    public void reviewsListAddAndDeleteOnesOwn() throws Exception {
        // The reviews tab opens first; the stub data holds three reviews, with Bob's in the top
        // row.
        ListView list = start(2, R.id.lv_comments);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Bob", text(row(list, 0), R.id.tv_name));

        // The add dialog is found by its message field. OK with both fields empty keeps the dialog
        // open and moves focus to the name field, ed_email. With only the name filled in, focus
        // moves to the message field. Neither attempt sends anything, so the only reviews request
        // so far is the list load.
        activity.findViewById(R.id.tv_add).performClick();
        Dialog add = shownDialogWith(R.id.ed_message);
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(add.isShowing());
        assertTrue(add.findViewById(R.id.ed_email).hasFocus());
        ((TextView) add.findViewById(R.id.ed_email)).setText("Zed");
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(add.findViewById(R.id.ed_message).hasFocus());
        assertEquals(1, server.received("reviews").size());

        ((TextView) add.findViewById(R.id.ed_message)).setText("Great");
        // ll_positiv marks the review as positive, which is sent as type 1 along with the shop id,
        // the text and the name as nick.
        add.findViewById(R.id.ll_positiv).performClick();
        add.findViewById(R.id.btn_ok).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertFalse(add.isShowing());
        assertEquals("{\"shopID\":1,\"reviews\":\"Great\",\"nick\":\"Zed\",\"type\":1}", server.received("reviews").get(1).toString());
        // The stub gives the new review id 7 and a token. The app must keep that token in its
        // local database under id 7.
        assertEquals(review(7).getString("token"), app.mDBConnector.Comments.getMyToken(7));
        // getChildAt reads the rows on screen. The new review is on top with its delete cross
        // shown, and Bob's row below it hides the cross.
        assertEquals("Zed", text(list.getChildAt(0), R.id.tv_name));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_close).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.img_close).getVisibility());

        // The first delete is cancelled with the negative button and must keep the review; the
        // second is confirmed.
        list.getChildAt(0).findViewById(R.id.img_close).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        list.getChildAt(0).findViewById(R.id.img_close).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the list has shrunk and the stub data has lost id 7. Then it checks that
        // only the confirmed delete reached the server.
        waitUntil(() -> list.getAdapter().getCount() == 3 && review(7) == null);
        assertEquals(1, server.received("delReviews").size());
        assertEquals("Bob", text(row(list, 0), R.id.tv_name));
    }

    /** Bob's and Anna's rows (positions 0 and 1): "positive negative" and the vote circle shown. */
    private static List<String> votes(ListView list) {
        List<String> votes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            // Green is checked before red, so a row showing both circles would be reported as
            // green.
            boolean green = row.findViewById(R.id.img_circle_green).getVisibility() == View.VISIBLE;
            boolean red = row.findViewById(R.id.img_circle_red).getVisibility() == View.VISIBLE;
            votes.add(text(row, R.id.tv_green) + " " + text(row, R.id.tv_red) + (green ? " green" : red ? " red" : ""));
        }
        return votes;
    }

    @Test
    public void votesChangeTheCountsAndASwitchMovesOneVote() throws Exception {
        ListView list = start(2, R.id.lv_comments);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Bob (review 2) starts at 2 positive and 3 negative, and Anna (review 1) at 5 and 1, with
        // no vote from this user. Green takes Bob to 3 3, and red takes Anna to 5 2. The first red
        // on Bob switches his vote to 2 4, and the second red on a vote already red changes
        // nothing.
        row(list, 0).findViewById(R.id.rl_green).performClick();
        row(list, 1).findViewById(R.id.rl_red).performClick();
        row(list, 0).findViewById(R.id.rl_red).performClick();
        row(list, 0).findViewById(R.id.rl_red).performClick();
        assertEquals(Arrays.asList("2 4 red", "5 2 red"), votes(list));
        // Four clicks give three updates, since the repeated red sent none. The stub then holds
        // the same counts that the rows show.
        waitUntil(() -> server.received("reviewsUpdate").size() == 3);
        assertEquals("2 4 5 2", review(2).getInt("positive") + " " + review(2).getInt("negative")
                + " " + review(1).getInt("positive") + " " + review(1).getInt("negative"));
    }

    @Test
    public void aFailedVoteIsRolledBack() throws Exception {
        // Anna's review is stored locally as already rated 1, so her row starts as "5 1 green".
        app.mDBConnector.Comments.setMyRating(1, 1);
        ListView list = start(2, R.id.lv_comments);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Removing the first two stored reviews, index 1 before 0 so the second removal still hits
        // the original first, makes the vote updates fail on the server.
        JSONArray reviews = server.data().getJSONArray("reviews");
        reviews.remove(1);
        reviews.remove(0);
        row(list, 0).findViewById(R.id.rl_green).performClick();
        row(list, 1).findViewById(R.id.rl_red).performClick();
        // The rows change at once: Bob goes to 3 3 green, and Anna's switch from green to red
        // moves one vote, to 4 2.
        assertEquals(Arrays.asList("3 3 green", "4 2 red"), votes(list));
        // Once the updates fail, each row must return to its counts and vote from before the
        // clicks.
        waitUntil(() -> votes(list).equals(Arrays.asList("2 3", "5 1 green")));
    }
}
