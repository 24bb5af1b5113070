/*
 * Drives the post card dialog and the print dialog against an IcsServer, then checks the dialogs'
 * views and the data the server recorded. setUp starts the server, points GlobalSettings at it,
 * loads the descriptions entry "1" from the server's data and builds a plain activity; tearDown
 * closes the server. The post card test shows the fragment directly with an argument. The print
 * tests launch the app as a tablet, go to the Internet page and press print in the browser, then
 * look the dialog up by its tag. Every view helper reads from the field dialog, so a dialog has to
 * be shown or found before they are used.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.AppLauncher;
import com.tornelia.icedroidplus.core.activities.IceApplication;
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

/** The post card's address check and the print dialog on the ICS and print-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardsDialogTest {

    /**
     * A fresh server for each test, closed in tearDown.
     */
    private IcsServer ics;
    /**
     * printFromTheBrowser replaces this with each activity the launcher starts.
     */
    private Activity activity;
    private DialogFragment dialog;

    @Before
    public void setUp() throws Exception {
        ics = new IcsServer();
        // Set before any dialog opens, so that the dialogs' requests reach this test's server.
        GlobalSettings.getInstance().icsUrl = ics.url();
        IceDescriptions.load(new JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ics.close();
    }

    /** Shows the dialog with the arguments the menu routers give it. */
    private void open(DialogFragment fragment, String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        fragment.setArguments(args);
        dialog = fragment;
        dialog.show(activity.getFragmentManager(), "dialog");
        // Idling the main looper lets the fragment transaction run, so getView is no longer null
        // when the helpers call it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dialog.getView().findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private void fillPostCard(String recipientEmail) {
        type(R.id.postcarddialog_tofield, "Ann & Bo");
        type(R.id.postcarddialog_recipientemail, recipientEmail);
        type(R.id.postcarddialog_fromfield, "Maja");
        type(R.id.postcarddialog_useremail, "maja@example.com");
        type(R.id.postcarddialog_messagebodyfield, "Greetings from the harbour");
    }

    @Test
    public void postCardWithABadEmailIsRefused() throws Exception {
        open(new PostCardDialogFragment(), "id", "m17");
        waitFor(() -> shown(R.id.postcarddialog_content));
        // The thumbnail at child index 1 of the image picker gets a drawable once the image has
        // loaded, and the form is filled only after that.
        ImageView thumbnail = (ImageView) ((ViewGroup) view(R.id.postcarddialog_imagepickerlayout)).getChildAt(1);
        waitFor(() -> thumbnail.getDrawable() != null);
        // The recipient address has no "@".
        fillPostCard("ann.example.org");
        view(R.id.postcarddialog_submit).performClick();
        assertTrue(shown(R.id.postcarddialog_recipientemailerror));
        assertEquals("Invalid", text(R.id.postcarddialog_recipientemailerror));
        assertTrue(shown(R.id.postcarddialog_content));
        // Besides the error text, the refusal keeps the form open and records nothing in
        // sentPostcards.
        assertEquals(0, ics.data.getAsJsonArray("sentPostcards").size());

    }

    /** From the app's start on a tablet, the device at the location (if any): Internet, then Print in the browser. */
    private void printFromTheBrowser(Location location) throws Exception {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With a null location the provider is left disabled and no fix is simulated.
        shadowOf(manager).setLocationEnabled(location != null);
        if (location != null) {
            shadowOf(manager).simulateLocation(location);
        }
        IceApplication start = AppLauncher.launch("tablet", ics.settingsUrl());
        // Starting the app takes longer than other steps, so the wait is raised to 20000 ms.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 20000);
        activity = AppLauncher.next(start);
        AppLauncher.click(activity, R.id.mainactivity_menu, "Internet");
        activity = AppLauncher.next(activity);
        activity.findViewById(R.id.browser_print).performClick();
        // Idling lets the print dialog be added before it is looked up by PrintDialogFragment.TAG.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(PrintDialogFragment.TAG);
    }

    @Test
    public void printJobIsQueuedOnTheNearestPrinter() throws Exception {
        Location hotel = new Location(LocationManager.GPS_PROVIDER);
        hotel.setLatitude(47.6062);
        hotel.setLongitude(-122.3321);
        hotel.setTime(System.currentTimeMillis());
        printFromTheBrowser(hotel);
        waitFor(() -> shown(R.id.printdialog_printerlist));
        ListView printers = (ListView) view(R.id.printdialog_printerlist);
        // Of the printers in the server data, only the two near these coordinates are listed.
        assertEquals("the printer in another city is too far", 2, printers.getAdapter().getCount());

        // Picks the printer at position 0, which the job later shows as PRN-LOBBY.
        printers.performItemClick(null, 0, 0);
        // "maja@example" has no dot after the "@", and the dialog refuses it with emailerror.
        type(R.id.printdialog_emailaddress, "maja@example");
        view(R.id.printdialog_print).performClick();
        assertTrue(shown(R.id.printdialog_emailerror));

        type(R.id.printdialog_emailaddress, "maja@example.com");
        view(R.id.printdialog_print).performClick();
        waitFor(() -> shown(R.id.printdialog_messageLayout));
        assertEquals("Your page is queued for printing.", text(R.id.printdialog_message));
        // The first job recorded by the print service carries the chosen printer and the typed
        // address.
        JsonObject job = ics.printService.jobs().get(0).getAsJsonObject();
        assertEquals("PRN-LOBBY", job.get("jobDestination").getAsString());
        assertEquals("maja@example.com", job.get("userEmail").getAsString());
    }

    @Test
    public void printFromTheBrowserWithoutLocationSaysSo() throws Exception {
        // Without a location the dialog shows a message in place of the printer list.
        printFromTheBrowser(null);
        waitFor(() -> shown(R.id.printdialog_messageLayout));
        assertEquals("Your location is not available.", text(R.id.printdialog_message));
    }
}
