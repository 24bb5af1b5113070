/*
 * Exercises RequestDialogFragment against an IcsServer, either opening it with arguments as the
 * menu routers do or reaching it through the app's menus and pages. The date, time and option
 * pickers are driven through their popup windows, and fields are typed. After submitting, the
 * tests read the request the server recorded under requests, then the request's name, then
 * submitted. setUp resets the shared GlobalSettings and GuestUserInfo singletons: a non-global
 * user with name authentication, guest R1001 named Maja Lindqvist in room 412 and no arrival date.
 * Some tests then switch isGlobalUser on. After each form is shown, opened() must run so that
 * dialog points at the newest form before any helper reads its views.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.AppLauncher;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The request form on the ICS stand-in: load, pick, validate, authenticate, submit. */
@RunWith(RobolectricTestRunner.class)
public class RequestDialogTest {

    private IcsServer ics;
    private Activity activity;
    /**
     * Set only by opened(); every view helper reads from it.
     */
    private RequestDialogFragment dialog;

    @Before
    public void setUp() throws Exception {
        ics = new IcsServer();
        GlobalSettings settings = GlobalSettings.getInstance();
        settings.icsUrl = ics.url();
        // The global-user tests turn this on after setUp.
        settings.isGlobalUser = false;
        settings.useNameAuthentication = true;
        GuestUserInfo guest = GuestUserInfo.getInstance();
        guest.guestUserId = "R1001";
        guest.guestName = "Maja Lindqvist";
        guest.roomNo = "412";
        // Each test starts with no arrival date on the shared guest.
        guest.mAuthArrivalDate = null;
        IceDescriptions.load(new JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ics.close();
    }

    /** Opens the form as the menu routers do and waits until the type's settings are shown. */
    private void open(String type, String menuId, boolean overrideAuthentication) throws Exception {
        Bundle args = new Bundle();
        args.putString("type", type);
        // The system function is given the same value as the type.
        args.putString("systemFunction", type);
        args.putString("menuId", menuId);
        // Passed as true only by the Engineering test.
        args.putBoolean("overrideAuthentication", overrideAuthentication);
        RequestDialogFragment form = new RequestDialogFragment();
        form.setArguments(args);
        form.show(activity.getFragmentManager(), "RequestDialogFragment");
        opened();
    }

    /** Takes the form that was opened last and waits until its settings are shown. */
    private void opened() {
        // The lambda below assigns dialog as a side effect. Keeping the previous form makes the
        // wait last until a different fragment is found under the tag, not the one from an earlier
        // opening.
        RequestDialogFragment last = dialog;
        waitFor(() -> (dialog = (RequestDialogFragment) activity.getFragmentManager().findFragmentByTag("RequestDialogFragment")) != null
                && dialog != last);
        // The form counts as loaded only once its view exists and requestdialog_content is
        // visible.
        waitFor(() -> dialog.getView() != null && view(R.id.requestdialog_content).getVisibility() == View.VISIBLE);
    }

    /** Taps the item with the title in the activity's list under the id, once it is loaded. */
    private void click(int listId, String title) {
        AppLauncher.click(activity, listId, title);
    }

    private View view(int id) {
        return dialog.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private JsonArray submitted(String name) {
        // Throws if the server data has no entry for the name, so the name must match one the
        // server knows.
        return ics.data.getAsJsonObject("requests").getAsJsonObject(name).getAsJsonArray("submitted");
    }

    /** The input of the form's index-th field of the type (options, ticket, persons, phone, contact, SMS). */
    private EditText field(int index) {
        // Children of requestdialog_fieldlayout are in the type's field order, and each holds a
        // requestfield_text input.
        return ((ViewGroup) view(R.id.requestdialog_fieldlayout)).getChildAt(index).findViewById(R.id.requestfield_text);
    }

    private static View popup(int id) {
        // The pickers open as popup windows, so their views are found in the application's most
        // recent popup, not in the dialog.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Taps the field, then the option in the picker that pops up. */
    private void pickOption(View field, int position) {
        field.performClick();
        // The picker's list is the first child of optionspicker_picker.
        ListView list = (ListView) ((ViewGroup) popup(R.id.optionspicker_picker)).getChildAt(0);
        list.performItemClick(null, position, position);
    }

    /** Picks the day in the date picker, then the time of day in the time picker. */
    private void pick(DateTime day, int hour, int minute) {
        view(R.id.requestdialog_datefield).performClick();
        AdapterView<?> days = (AdapterView<?>) popup(R.id.datepicker_grid);
        // Joda's DateTime.equals compares instant and chronology, so the day must be the start of
        // day in the same zone. If no cell matches, nothing is clicked.
        for (int i = 0; i < days.getCount(); i++) {
            if (days.getItemAtPosition(i).equals(day)) {
                days.performItemClick(null, i, i);
            }
        }
        view(R.id.requestdialog_timefield).performClick();
        TimePicker time = (TimePicker) popup(R.id.timePickerPopupLayout_timePicker);
        // The picker's dateTime is set directly, with seconds and millis zeroed, and done is
        // pressed to apply it.
        time.dateTime = time.dateTime.withTime(hour, minute, 0, 0);
        time.doneButton.performClick();
    }

    @Test
    public void wakeUpCallWithASnoozeIsStoredAndConfirmed() throws Exception {
        open("Wake-up Call", "m11", false);
        assertEquals("Wake-up Call", text(R.id.requestdialog_title));
        assertEquals("No snooze", field(0).getText().toString());
        // Position 2 is 10 minutes. The in-room test shows that position 1 gives a SnoozeTime of
        // "5".
        pickOption(field(0), 2);
        assertEquals("10 minutes", field(0).getText().toString());

        view(R.id.requestdialog_submit).performClick();
        waitFor(() -> submitted("WakeUpCall").size() == 1);
        JsonObject call = submitted("WakeUpCall").get(0).getAsJsonObject();
        // The shown "10 minutes" is sent as the number of minutes, "10".
        assertEquals("10", call.get("SnoozeTime").getAsString());
        assertEquals("Maja Lindqvist", call.get("GuestName").getAsString());
        assertTrue(call.get("saved").getAsBoolean());
        // A successful submit opens a SubmitConfirmationDialogFragment, whose title is checked.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("SubmitConfirmationDialogFragment") != null);
        View confirmation = ((SubmitConfirmationDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("SubmitConfirmationDialogFragment")).getView();
        assertEquals("Wake-up call booked",
                ((TextView) confirmation.findViewById(R.id.submitconfirmation_title)).getText().toString());
    }

    @Test
    public void inRoomTabletBooksAWakeUpCallForTheGuestOfItsRoom() throws Exception {
        // On an in-room launch, the room 412 set on the guest in setUp is sent as RoomID.
        IceApplication start = AppLauncher.launch("inroom", ics.settingsUrl());
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 20000);
        activity = AppLauncher.next(start);
        click(R.id.mainactivity_menu, "Wake-up Call");
        opened();
        // Tomorrow at 6:20 is picked before the snooze is chosen.
        pick(IceCalendarManager.getTrimmedInstance().plusDays(1).withTimeAtStartOfDay(), 6, 20);
        pickOption(field(0), 1);
        view(R.id.requestdialog_submit).performClick();
        waitFor(() -> submitted("WakeUpCall").size() == 1);
        JsonObject call = submitted("WakeUpCall").get(0).getAsJsonObject();
        assertEquals("Maja Lindqvist", call.get("GuestName").getAsString());
        assertEquals("412", call.get("RoomID").getAsString());
        assertEquals("5", call.get("SnoozeTime").getAsString());
        assertTrue(call.get("saved").getAsBoolean());
    }

    /** A restaurant's table, a golf section's tee time and the fitness center's trainer, each from its page. */
    @Test
    public void theRequestsOfARestaurantAndOfRecreationSectionsAreSentFromTheirPages() throws Exception {
        activity = Robolectric.setupActivity(MainIceActivity.class);
        DateTime tomorrow = IceCalendarManager.getTrimmedInstance().plusDays(1).withTimeAtStartOfDay();
        // Each row holds the menu entry, the page title, the request name, the key to check and
        // its expected value. Values from index 5 on are typed into fields 0, 1 and so on, so the
        // golf row fills field 0 with "2" and field 1 with the phone number.
        String[][] pages = {{"Dining", "The Harbour Grill", "RestaurantReservation", "RestaurantId", "d1", "4"},
            {"Recreation", "Harbour Links Golf", "Golf", "RecreationSection", "rc3", "2", "206-555-0100"},
            {"Recreation", "Fitness Center", "PersonalTrainer", "fitnessID", "rc1", "206-555-0100"}};
        for (String[] page : pages) {
            click(R.id.mainactivity_menu, page[0]);
            click(R.id.menufragment_list, page[1]);
            // The Fitness Center page first asks for a PIN, and 2468 is entered in the
            // PinDialogFragment.
            if (page[1].equals("Fitness Center")) {
                PinDialogFragment pin = (PinDialogFragment) activity.getFragmentManager().findFragmentByTag("PinDialogFragment");
                ((TextView) pin.getDialog().findViewById(R.id.pin_field)).setText("2468");
                pin.getDialog().findViewById(R.id.pin_submit).performClick();
            }
            // The request button exists only on a loaded page and must also be shown before it is
            // tapped.
            waitFor(() -> activity.findViewById(R.id.info_request) != null && activity.findViewById(R.id.info_request).isShown());
            activity.findViewById(R.id.info_request).performClick();
            opened();
            pick(tomorrow, 19, 30);
            for (int i = 5; i < page.length; i++) {
                // The field index is the row index minus 5.
                field(i - 5).setText(page[i]);
            }
            view(R.id.requestdialog_submit).performClick();
            waitFor(() -> submitted(page[2]).size() == 1);
            JsonObject request = submitted(page[2]).get(0).getAsJsonObject();
            assertEquals(page[4], request.get(page[3]).getAsString());
            assertTrue(request.get("saved").getAsBoolean());
            activity.onBackPressed();
            activity.onBackPressed();
        }
        // The golf course was never typed; its "Bayview 18" value comes with the request from the
        // section's page.
        assertEquals("Bayview 18", submitted("Golf").get(0).getAsJsonObject().get("Course").getAsString());
    }

    @Test
    public void anEmptyRequiredFieldBlocksTheSubmit() throws Exception {
        // Only the origin is typed, leaving the destination empty.
        open("Taxi", "t3", false);
        type(R.id.requestdialog_fromfield, "Hotel lobby");
        view(R.id.requestdialog_submit).performClick();
        // Idling lets the validation result reach the error view before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.requestdialog_tofielderror).getVisibility());
        assertEquals("Required", text(R.id.requestdialog_tofielderror));

        type(R.id.requestdialog_tofield, "Central Station");
        view(R.id.requestdialog_submit).performClick();
        // After the first submission arrives, a short sleep lets any second submission arrive, so
        // the count of one shows the first refused tap sent nothing.
        waitFor(() -> submitted("Taxi").size() > 0);
        Thread.sleep(200);
        assertEquals(1, submitted("Taxi").size());
        assertEquals("Central Station", submitted("Taxi").get(0).getAsJsonObject().get("Destination").getAsString());
    }

    @Test
    public void aTimeInsideTheLeadTimeIsRefusedAndALaterDayKeepsThePickedTime() throws Exception {
        // A global user must type a name, and the RoomID is sent as "Unknown" because no room is
        // typed.
        GlobalSettings.getInstance().isGlobalUser = true;
        open("Engineering", "m20", true);
        DateTime today = IceCalendarManager.getTrimmedInstance();

        view(R.id.requestdialog_timefield).performClick();
        TimePicker time = (TimePicker) popup(R.id.timePickerPopupLayout_timePicker);
        // Before any pick the time field shows the earliest allowed time, and a refused pick
        // leaves it unchanged.
        String earliest = text(R.id.requestdialog_timefield);
        // Five minutes from now lies inside the lead time, so the pick is refused with "Invalid".
        time.dateTime = today.plusMinutes(5);
        time.doneButton.performClick();
        assertEquals("Invalid", text(R.id.requestdialog_timefielderror));
        assertEquals(earliest, text(R.id.requestdialog_timefield));

        DateTime tomorrow = today.plusDays(1).withTimeAtStartOfDay();
        pick(tomorrow, 6, 0);
        // No popup still showing means the 6:00 pick was accepted and the picker closed.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Option position 1 is sent as the item "Television".
        pickOption(field(0), 1);
        type(R.id.requestdialog_name, "Maja Lindqvist");
        view(R.id.requestdialog_submit).performClick();
        waitFor(() -> submitted("Engineering").size() == 1);
        JsonObject request = submitted("Engineering").get(0).getAsJsonObject();
        assertEquals("Television", request.get("item").getAsString());
        assertEquals("Unknown", request.get("RoomID").getAsString());
        // The guest is named with the arrival date (today), not the day of the request.
        assertEquals("Maja Lindqvist (" + DateTimeFormat.forPattern("MMM.dd.yy").withLocale(Locale.getDefault())
                .print(today) + ")", request.get("GuestName").getAsString());
        // RequestDateTime is parsed with its own offset in the US locale, then moved to tomorrow's
        // zone, so the DateTime equality compares like chronologies.
        assertEquals(tomorrow.withTime(6, 0, 0, 0), DateTimeFormat.forPattern("E MMM d H:mm:ss yyyy z")
                .withLocale(Locale.US).withOffsetParsed().parseDateTime(request.get("RequestDateTime").getAsString())
                .withZone(tomorrow.getZone()));
    }

    @Test
    public void aGlobalUserWithAnotherRoomIsRefusedUntilTheirOwn() throws Exception {
        GlobalSettings.getInstance().isGlobalUser = true;
        open("Concierge", "m12", false);
        // The room 999 is not the guest's room 412, and position 2 of the first field is sent as
        // RequestType "Flowers".
        type(R.id.requestdialog_name, "Lindqvist");
        type(R.id.requestdialog_room, "999");
        pickOption(field(0), 2);
        field(1).setText("206-555-0100");
        view(R.id.requestdialog_submit).performClick();
        // The refusal shows the form again with both the name and the room error, and nothing is
        // recorded.
        waitFor(() -> view(R.id.requestdialog_content).getVisibility() == View.VISIBLE
                && view(R.id.requestdialog_nameerror).getVisibility() == View.VISIBLE);
        assertEquals("Invalid", text(R.id.requestdialog_roomerror));
        assertEquals(0, submitted("Concierge").size());

        // Only the room changes; with the guest's own room 412 the same form goes through.
        type(R.id.requestdialog_room, "412");
        view(R.id.requestdialog_submit).performClick();
        waitFor(() -> submitted("Concierge").size() == 1);
        JsonObject request = submitted("Concierge").get(0).getAsJsonObject();
        assertEquals("412", request.get("RoomID").getAsString());
        assertEquals("Flowers", request.get("RequestType").getAsString());
        assertTrue(request.get("saved").getAsBoolean());
    }
}
