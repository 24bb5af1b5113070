/*
 * Walks a guest through the in-room dining and spa stores: opening a store, choosing items and
 * options in dialog fragments, picking a delivery time and submitting an order. The local
 * IcsServer records each order in its JSON data, where the test checks the totals. openSession
 * seeds the settings with the server URL and a device id, sets the first reservation to check out
 * in two days, and starts a Session with Runnable::run, which runs each task at once on the
 * calling thread. Dialogs are found by class through find and dialog, and each click and wait
 * idles the main looper so fragment transactions are committed before the next lookup. The cart
 * and store type are read from static fields of StoreIceActivity.
 */
package com.tornelia.icedroidplus.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.LooperWaits;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemAvailabilityDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreNextDayWarningDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StorePromptDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The store job as a guest goes through it, against the ICS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobTest {
    private IcsServer ics;
    private Activity store;

    @Before
    public void openSession() throws Exception {
        ics = new IcsServer();
        Application app = RuntimeEnvironment.getApplication();
        Utility.init(app);
        // The copy keeps the server's own settings object free of the added icsUrl.
        JsonObject settings = ics.data.getAsJsonObject("settings").deepCopy();
        settings.addProperty("icsUrl", ics.url());
        // init returns the instance, so the parse chains onto it.
        GlobalSettings.getInstance().init(app).parsePropertyJson(settings.toString());
        GlobalSettings.getInstance().deviceId = "store-test";
        // the reservation's guest, staying two more nights: an order may be for tomorrow
        ics.data.getAsJsonArray("reservations").get(0).getAsJsonObject()
            .addProperty("checkOutDate", org.joda.time.DateTime.now().plusDays(2).toString());
        Session.init(app, false, Runnable::run, new GuestReservation("R1001", "Lindqvist"));
    }

    @After
    public void close() {
        ics.close();
    }

    /** The intent the spa's menu item starts (MainMenuItemClickListener; the menu gates it behind premium). */
    private void openStore(StoreType type, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreIceActivity.class)
            .putExtra("title", title).putExtra("storeType", type).putExtra("overrideAuthentication", false);
        store = Robolectric.buildActivity(StoreIceActivity.class, intent).setup().get();
        ListView items = store.findViewById(R.id.storeiceactivity_items);
        // The items adapter is set once the store's menu loads.
        waitUntil(() -> items.getAdapter() != null);
    }

    /** Opens the store the way a guest does: the main menu item, then the sub-menu item, whose router starts it. */
    private void openStoreFromMenu(String menu, String subMenu) {
        MainIceActivity main = Robolectric.setupActivity(MainIceActivity.class);
        AppLauncher.click(main, R.id.mainactivity_menu, menu);
        AppLauncher.click(main, R.id.menufragment_list, subMenu);
        // The menu clicks only record an intent, and the store is built from it so it gets the
        // menu's extras.
        store = Robolectric.buildActivity(StoreIceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView items = store.findViewById(R.id.storeiceactivity_items);
        waitUntil(() -> items.getAdapter() != null);
    }

    @Test
    public void diningOrderWithOptionsAndDeliveryTimeIsStoredWithItsTotal() {
        openStoreFromMenu("Dining", "In-Room Dining");
        // STORE_TYPE is static and set from the intent extra when the store starts.
        assertEquals(StoreType.DINING, StoreIceActivity.STORE_TYPE);
        ListView items = store.findViewById(R.id.storeiceactivity_items);
        items.performItemClick(null, 0, 0);                                  // Club Sandwich, 14.00
        StoreItemDetailDialogFragment detail = dialog(StoreItemDetailDialogFragment.class);
        View add = detail.getView().findViewById(R.id.storeitemdetaildialog_add);
        // Add becomes enabled once the item's details and options have loaded.
        waitUntil(add::isEnabled);

        OptionSet side = new OptionSet();
        side.id = "S1";                                                      // the sandwich's "Side" set
        // The option set's field view id comes from getIdHash of its id, so an OptionSet with only
        // id "S1" is enough to find it.
        detail.getView().findViewById(side.getIdHash()).findViewById(R.id.storeoptionsetfield_field).performClick();
        StoreOptionSelectionDialogFragment options = dialog(StoreOptionSelectionDialogFragment.class);
        ListView choices = options.getView().findViewById(R.id.storechoicedialog_list);
        // Checking row 1 before OK selects that choice.
        choices.setItemChecked(1, true);                                     // Garden salad, 2.50
        click(options, R.id.storechoicedialog_ok);
        click(detail, R.id.storeitemdetaildialog_plusquantity);               // 2 sandwiches
        click(detail, R.id.storeitemdetaildialog_add);

        click(dialog(StoreDateTimeDialogFragment.class), R.id.storedatetimedialog_done);
        StoreNextDayWarningDialogFragment nextDay = find(StoreNextDayWarningDialogFragment.class);
        // The warning appears only when the chosen time falls on the next day; confirming it keeps
        // the order going.
        if (nextDay != null) {                                               // late at night: tomorrow morning
            click(nextDay, R.id.storechoicedialog_ok);
        }
        // The quantity plus tap made the count 2.
        assertEquals(2, StoreIceActivity.CART.getItemCount());
        // Confirming the prompt moves on to the order form.
        click(dialog(StorePromptDialogFragment.class), R.id.storechoicedialog_ok);

        StoreOrderDialogFragment order = dialog(StoreOrderDialogFragment.class);
        click(order, R.id.storeorderdialog_plusquantity);                     // serves 1
        click(order, R.id.storeorderdialog_submit);
        // orderComplete is set once the server has answered the submit.
        waitUntil(() -> order.orderComplete);
        assertEquals("Thank you! Your order is on its way.",
            ((TextView) order.getView().findViewById(R.id.storeorderdialog_confirmation)).getText().toString());

        JsonArray orders = ics.data.getAsJsonObject("stores").getAsJsonObject("WSDiningService.asmx").getAsJsonArray("orders");
        assertEquals(1, orders.size());
        JsonObject saved = orders.get(0).getAsJsonObject();
        assertTrue(saved.get("saved").getAsBoolean());
        // 2 x (14.00 + 2.50) = 33.00, 18% gratuity 5.94, fee 3.00, tax 2 x 1.32 + 8% of the fee = 2.88
        assertEquals("33.00", saved.get("SubTotal").getAsString());
        assertEquals("2.88", saved.get("Tax").getAsString());
        // 33.00 + 5.94 + 3.00 + 2.88 = 44.82.
        assertEquals("44.82", saved.get("TotalPrice").getAsString());
        assertEquals("1", saved.get("NumPeople").getAsString());
        assertEquals("R1001", saved.get("GuestId").getAsString());
    }

    @Test
    public void checkoutRefusesADeliveryTimeOutsideTheMenuHours() {
        // 23:45 tomorrow is after the menu's end.
        StoreOrderDialogFragment order = orderOrangeJuiceAt(org.joda.time.DateTime.now().plusDays(1).withTime(23, 45, 0, 0));   // menu ends 11:30 PM
        click(order, R.id.storeorderdialog_plusquantity);
        click(order, R.id.storeorderdialog_submit);
        // The form shows its time error instead of submitting, so no order reaches the server.
        assertEquals(View.VISIBLE, order.getView().findViewById(R.id.storeorderdialog_timeerror).getVisibility());
        assertEquals(0, ics.data.getAsJsonObject("stores").getAsJsonObject("WSDiningService.asmx").getAsJsonArray("orders").size());
    }

    @Test
    public void theTimeFieldOpensTheDatePickerWhileNoDateIsChosen() {
        // With orderDateTime null, the time field opens the date picker popup instead of a time
        // list.
        click(orderOrangeJuiceAt(null), R.id.storeorderdialog_time);         // no time stored on the cart
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
            .findViewById(R.id.datePickerPopupLayout_datePicker));
    }

    /** Puts an orange juice from In-Room Dining in the cart with the given order time and opens the order form. */
    private StoreOrderDialogFragment orderOrangeJuiceAt(org.joda.time.DateTime orderTime) {
        openStoreFromMenu("Dining", "In-Room Dining");
        ((ListView) store.findViewById(R.id.storeiceactivity_items)).performItemClick(null, 1, 1);   // orange juice
        StoreItemDetailDialogFragment detail = dialog(StoreItemDetailDialogFragment.class);
        waitUntil(() -> detail.getView().findViewById(R.id.storeitemdetaildialog_add).isEnabled());
        click(detail, R.id.storeitemdetaildialog_add);
        click(dialog(StoreDateTimeDialogFragment.class), R.id.storedatetimedialog_done);
        StoreNextDayWarningDialogFragment nextDay = find(StoreNextDayWarningDialogFragment.class);
        if (nextDay != null) {
            click(nextDay, R.id.storechoicedialog_ok);
        }
        // Set after the item is added but before the order form opens, so the form reads this
        // time.
        StoreIceActivity.CART.orderDateTime = orderTime;
        click(dialog(StorePromptDialogFragment.class), R.id.storechoicedialog_ok);
        return dialog(StoreOrderDialogFragment.class);
    }

    @Test
    public void spaBookingChecksAvailabilityAndOffersOtherTimesWhenTaken() {
        openStore(StoreType.SPA, "Spa");
        bookMassage();
        assertEquals(1, StoreIceActivity.CART.getItems().size());
        // A booked slot gets a reservation id from the server.
        assertTrue(StoreIceActivity.CART.getItems().get(0).reservationId.startsWith("SPA-"));
        // Dismissed so the second booking's prompt or availability dialog is the one found next.
        dialog(StorePromptDialogFragment.class).dismiss();

        bookMassage();                                                       // same slot again: taken
        StoreItemAvailabilityDialogFragment availability = dialog(StoreItemAvailabilityDialogFragment.class);
        ListView times = availability.getView().findViewById(R.id.storechoicedialog_list);
        // The slot is taken, so three other times are offered and the cart keeps its single item.
        assertEquals(3, times.getAdapter().getCount());
        assertEquals(1, StoreIceActivity.CART.getItems().size());
    }

    private void bookMassage() {
        ((ListView) store.findViewById(R.id.storeiceactivity_items)).performItemClick(null, 0, 0);
        StoreItemDetailDialogFragment detail = dialog(StoreItemDetailDialogFragment.class);
        waitUntil(() -> detail.getView().findViewById(R.id.storeitemdetaildialog_add).isEnabled());
        ((EditText) detail.getView().findViewById(R.id.storeitemdetaildialog_reservationname)).setText("Maja Lindqvist");
        ((EditText) detail.getView().findViewById(R.id.storeitemdetaildialog_reservationemail)).setText("maja@example.com");
        click(detail, R.id.storeitemdetaildialog_add);
        // A booking ends in either the prompt (booked) or the availability dialog (taken).
        waitUntil(() -> find(StorePromptDialogFragment.class) != null || find(StoreItemAvailabilityDialogFragment.class) != null);
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Idling commits any dialog the click opened.
        idle();
    }

    private <T extends Fragment> T find(Class<T> type) {
        idle();
        for (Fragment f : store.getFragmentManager().getFragments()) {
            // Skips fragments still listed but no longer added, such as dismissed dialogs.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        // Returns null when no added fragment of that type exists.
        return null;
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        waitUntil(() -> find(type) != null);
        // The second lookup returns the fragment the wait found.
        return find(type);
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        LooperWaits.waitFor(condition);
        // The extra idle runs any tasks posted by the step that made the condition true.
        idle();
    }
}
