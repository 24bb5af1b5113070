/*
 * Exercises the map screen on tablet and phone layouts, its web-map variant when optimizeForChina
 * is set, and the floor plans screen. A local IcsServer answers the requests, and the
 * PlayServicesStandIn shadows record map markers, polylines and camera text. The tests reach the
 * map through the main menu: the click only records an intent, and openMap builds MapIceActivity
 * from it. They then wait on the looper until loads finish and check views, dialog fragments and
 * the recorded map state. Error messages are found through the "IceDialog" fragment tag.
 */
package com.tornelia.icedroidplus.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.tornelia.icedroidplus.core.LooperWaits;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.MapSearchDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stub.shadows.PlayServicesStandIn;
import stub.shadows.PlayServicesStandIn.ShadowGoogleMap;

/** Map & directions and floor plans on the ICS and Directions stand-ins, with the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapDirectionsTest {

    /**
     * Opened in setUp and closed in tearDown; tests may change its data or routes before opening
     * an activity.
     */
    private IcsServer ics;
    /**
     * Reassigned by open and openMap, so the helpers always look at the latest screen.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ics = new IcsServer();
        // Only the ICS URL is set here; the rest of GlobalSettings keeps whatever it already
        // holds.
        GlobalSettings.getInstance().icsUrl = ics.url();
        IceDescriptions.load(new JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()));
    }

    @After
    public void tearDown() {
        ics.close();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails after 10,000 ms if the condition never holds.
        LooperWaits.waitUntil(condition, 10000);
    }

    private void open(Class<? extends Activity> type) {
        activity = Robolectric.buildActivity(type).setup().get();
    }

    /** Opens "Map & Directions" from the main menu, as a guest does. */
    private void openMap() throws Exception {
        open(MainIceActivity.class);
        ListView menu = activity.findViewById(R.id.mainactivity_menu);
        // The menu adapter is set asynchronously after the activity starts.
        waitFor(() -> menu.getAdapter() != null);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals("Map & Directions")) {
                menu.performItemClick(null, i, i);
            }
        }
        // The activity is built from the recorded intent, so it gets the extras the menu item put
        // there.
        activity = Robolectric.buildActivity(MapIceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private ShadowGoogleMap map() {
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment);
        // Null until the map fragment is attached; wait conditions call this first and check for
        // null.
        return fragment == null ? null : PlayServicesStandIn.mapOf(fragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean messageShown() {
        // Errors appear as a dialog fragment tagged "IceDialog", so its presence is the signal.
        return activity.getFragmentManager().findFragmentByTag("IceDialog") != null;
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletShowsTheDestinationsAndARouteWithItsStepsThenSharesIt() throws Exception {
        openMap();
        ListView places = activity.findViewById(R.id.mapsactivity_locationslist);
        // Markers are added once the map info loads; the wait needs both the fragment and the
        // marker count.
        waitFor(() -> map() != null && map().markers.size() == 4);
        ShadowGoogleMap map = map();
        // the ferry terminal has no coordinates: no marker, and it leaves the list
        assertEquals(3, places.getAdapter().getCount());
        assertEquals("Harbour View Hotel", map.markers.get(0).getTitle());
        // The camera string is also the failure message, so a mismatch shows the actual value.
        assertTrue(map.camera, map.camera.startsWith("zoom 11.0 at lat/lng: (47.6062,-122.3321)"));

        // Picking a destination requests a route, which fills the directions list.
        places.performItemClick(null, 1, 1);
        ListView steps = activity.findViewById(R.id.mapsactivity_directions);
        waitFor(() -> steps.getAdapter() != null);
        assertEquals("2000 Alaskan Way, Seattle, 98121", text(R.id.mapsactivity_directionsstartaddress));
        assertEquals("Space Needle", text(R.id.mapsactivity_directionsendlocation));
        assertEquals("2.9 km - 4 mins", text(R.id.mapsactivity_directionsoverview));
        assertEquals(2, steps.getAdapter().getCount());
        assertEquals(2, map.markers.size());
        assertEquals(2 * 2, map.polylines.get(0).getPoints().size());
        // Once a route is shown, the camera switches to a bounds view.
        assertTrue(map.camera.startsWith("bounds"));

        activity.findViewById(R.id.mapsactivity_walk).performClick();
        // Walking mode requests the route again, and only the duration in the overview changes.
        waitFor(() -> text(R.id.mapsactivity_directionsoverview).equals("2.9 km - 35 mins"));

        activity.findViewById(R.id.mapsactivity_share).performClick();
        // Runs the posted transaction so the share dialog fragment can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment share = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ShareDialogFragment");
        String shared = ((TextView) share.getDialog().findViewById(R.id.share_content)).getText().toString();
        assertTrue(shared, shared.contains("Walk north") && shared.contains("Show on Google Maps"));
        share.getDialog().findViewById(R.id.share_send).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Send starts a chooser whose wrapped EXTRA_INTENT is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void phoneSearchesARouteAndToldWhenThereIsNone() throws Exception {
        openMap();
        View search = activity.findViewById(R.id.mapsactivity_search);
        waitFor(() -> search.getVisibility() == View.VISIBLE);
        assertEquals("Map & Directions", text(R.id.mapsactivity_title));

        // The same steps run twice: one destination with a route and one without.
        for (String to : new String[]{"Space Needle", "Nowhere Street"}) {
            search.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            MapSearchDialogFragment dialog = (MapSearchDialogFragment) activity.getFragmentManager().findFragmentByTag("MapSearchDialogFragment");
            assertEquals("2000 Alaskan Way", dialog.origin.getText().toString());
            dialog.destination.setText(to);
            dialog.getDialog().findViewById(R.id.mapsearch_search).performClick();
            // The progress view exists only while the directions fragment is shown; GONE means the
            // search finished.
            waitFor(() -> activity.findViewById(R.id.mapdirections_progress) != null
                    && activity.findViewById(R.id.mapdirections_progress).getVisibility() == View.GONE);
            if (to.equals("Space Needle")) {
                assertEquals("400 Broad St, Seattle", text(R.id.mapdirections_endaddress));
                assertEquals(2, ((ListView) activity.findViewById(R.id.mapdirections_list)).getAdapter().getCount());
                // back (Robolectric's Activity.onBackPressed finishes instead of popping the platform back stack)
                activity.getFragmentManager().popBackStackImmediate();
                // The progress view disappears from the hierarchy once the directions fragment is
                // popped.
                waitFor(() -> activity.findViewById(R.id.mapdirections_progress) == null);
                // After popping, the map fragment must be attached again.
                assertFalse(activity.getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment).isDetached());
            } else {
                // A destination with no route gives the error dialog instead of directions.
                waitFor(this::messageShown);
            }
        }
    }

    @Test
    public void mapInfoThatCannotBeLoadedIsToldAndTheProgressStops() throws Exception {
        // The route handler returns null for the map info request, so loading fails.
        ics.route("WSGuestService.asmx/getMapDirectionInfo", r -> null);
        openMap();
        waitFor(this::messageShown);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment message = (DialogFragment) activity.getFragmentManager().findFragmentByTag("IceDialog");
        assertEquals("This page could not be loaded. Please try again.",
                ((TextView) message.getDialog().findViewById(R.id.icemodaldialog_message)).getText().toString());
        // The progress bar must be hidden after the failure, not left spinning.
        assertEquals(View.GONE, activity.findViewById(R.id.mapsactivity_railprogress).getVisibility());
    }

    @Test
    public void webMapAsksTheImageOfThePropertyAndItsDestinations() throws Exception {
        // Set before openMap so the activity reads the flag when it loads the map info.
        ics.data.getAsJsonObject("map").addProperty("optimizeForChina", true);
        openMap();
        waitFor(() -> activity.findViewById(R.id.webmap_webview) != null);
        WebView webView = activity.findViewById(R.id.webmap_webview);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // Only the URL's prefix is checked: the property, then each destination, as pp parameters.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?"
                + "pp=47.6062,-122.3321;1&pp=47.6097,-122.3422;7&pp=47.6205,-122.3493;7&pp=47.5180,-122.2964;7&ms="));
        assertEquals(4, ((ListView) activity.findViewById(R.id.mapsactivity_locationslist)).getAdapter().getCount());
    }

    @Test
    public void floorPlansShowTheFloorsAndThePlanPicked() throws Exception {
        open(FloorPlansIceActivity.class);
        assertEquals("Floor Plans", text(R.id.floorplansactivity_title));
        ListView floors = activity.findViewById(R.id.floorplans_list);
        View plan = activity.findViewById(R.id.floorplans_image);
        // Floors and the plan image load asynchronously; the image becomes visible once a plan is
        // shown.
        waitFor(() -> floors.getAdapter() != null && plan.getVisibility() == View.VISIBLE);
        assertEquals(3, floors.getAdapter().getCount());
        assertEquals("Conference Level", floors.getAdapter().getItem(1));
    }
}
