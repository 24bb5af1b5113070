/*
 * Each test starts a fresh IcsServer, launches IceApplication through AppLauncher.launch as a
 * phone or a tablet, and checks what the app starts, shows or records in the server's data. The
 * started helper waits for an activity to be started and then takes its intent; modal waits for
 * the IceModalDialog by its tag, and message reads that dialog's text. The offline tests save
 * reservations into ReservationStore and set the active network to null before launching, so the
 * app starts without a connection.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static com.tornelia.icedroidplus.core.activities.AppLauncher.idle;
import static com.tornelia.icedroidplus.core.activities.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation;
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationStore;
import com.tornelia.icedroidplus.stubs.IcsServer;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The app's start, its offline screen and the hidden settings, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private IcsServer ics;

    @Before
    public void startServer() throws Exception {
        ics = new IcsServer();
    }

    @After
    public void stopServer() {
        ics.close();
    }

    private static Intent started(IceApplication activity) throws InterruptedException {
        // The timed wait does not fail; if nothing was started, the call below returns null and
        // the caller's getComponent() throws.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static IceModalDialog modal(IceApplication activity) throws InterruptedException {
        // On timeout this returns null, and message() then throws.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(IceModalDialog.TAG) != null, 20000);
        return (IceModalDialog) activity.getFragmentManager().findFragmentByTag(IceModalDialog.TAG);
    }

    private static String message(IceModalDialog modal) {
        return ((TextView) modal.getView().findViewById(R.id.icemodaldialog_message)).getText().toString();
    }

    @Test
    public void phoneStartOpensGuestSessionAndMainScreen() throws Exception {
        IceApplication activity = launch("phone", ics.settingsUrl());
        Intent next = started(activity);
        assertEquals(MainIceActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is expected to be opened with checkRoomControls set to true.
        assertTrue(next.getBooleanExtra("checkRoomControls", false));
        assertTrue(activity.isFinishing());
        assertEquals(1, ics.data.getAsJsonObject("sessions").size());
        // The push token arrives after the main screen has been started, so it gets its own wait.
        waitFor(() -> ics.data.getAsJsonObject("pushTokens").size() == 1, 5000);
        assertEquals(1, ics.data.getAsJsonObject("pushTokens").size());
    }

    @Test
    public void reservationHandedInOpensSessionOfItsGuest() throws Exception {
        // The reservation is handed in as an extra, and the session opened for its guest is
        // expected to give room 412 with name authentication off.
        IceApplication activity = launch("tablet", new Intent()
            .putExtra("propertyRemoteSettings", ics.settingsUrl())
            .putExtra("guestReservation", new GuestReservation("R1001", "lindqvist")));
        assertEquals(MainIceActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("412", GuestUserInfo.getInstance().roomNo);
        assertFalse(GlobalSettings.getInstance().useNameAuthentication);
    }

    @Test
    public void offlineScreenOffersKeysAndRetryStartsApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored reservation is what the offline key button offers.
        new ReservationStore(app).save(new Reservation("R1001", "412", "Harbour View Hotel", "key-1"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be put back before the retry.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        IceApplication activity = launch("phone", ics.settingsUrl());
        View offline = activity.findViewById(R.id.offline_mode_layout);
        waitFor(() -> offline.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mobileKeyButton).getVisibility());

        activity.findViewById(R.id.mobileKeyButton).performClick();
        Intent scanning = started(activity);
        assertEquals(MobileKeyFlowActivity.class.getName(), scanning.getComponent().getClassName());
        // The reservation id read from the store is passed on to the key flow.
        assertEquals("R1001", scanning.getStringExtra("reservation_id"));

        // The network must be back before the retry, or the retry would reach the offline screen
        // again.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(MainIceActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void severalKeysOfferAMenuOfRooms() throws Exception {
        ReservationStore store = new ReservationStore(RuntimeEnvironment.getApplication());
        store.save(new Reservation("R1001", "412", "Harbour View Hotel", "key-1"));
        store.save(new Reservation("R1002", "508", "Harbour View Hotel", "key-2"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        IceApplication activity = launch("phone", ics.settingsUrl());
        // With two saved keys, the key button opens this floating menu instead of starting the key
        // flow at once.
        RapidFloatingActionLayout menu = activity.findViewById(R.id.offline_mode_layout);
        waitFor(() -> menu.getVisibility() == View.VISIBLE, 5000);
        activity.findViewById(R.id.mobileKeyButton).performClick();
        waitFor(menu::isExpanded, 5000);
        assertTrue(menu.isExpanded());
        List<String> labels = new ArrayList<>();
        // collectTexts reads only visible views, so finding the label means the second room is
        // shown.
        AppLauncher.collectTexts(menu, labels);
        assertTrue(labels.contains("Room 508, Harbour View Hotel"));
    }

    @Test
    public void settingsUrlWithoutHttpsEndsInErrorDialog() throws Exception {
        // Only the scheme changes, so the app must refuse the URL itself, show the error and start
        // nothing.
        IceApplication activity = launch("phone", ics.settingsUrl().replace("https:", "http:"));
        IceModalDialog modal = modal(activity);
        assertEquals(activity.getString(R.string.remote_settings_url_must_start_with_https), message(modal));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mobileKeyServiceWithoutHttpsIsRefused() throws Exception {
        JsonObject mobileKey = new JsonObject();
        mobileKey.addProperty("oAuthRedirectUrl", "https://127.0.0.1/oauth");
        mobileKey.addProperty("kcsBaseUrl", "http://127.0.0.1/kcs/");
        // Only kcsBaseUrl uses http while the redirect URL is https, so the refusal must come from
        // the KCS address.
        ics.data.getAsJsonObject("settings").add("mobileKey", mobileKey);
        IceApplication activity = launch("phone", ics.settingsUrl());
        assertEquals(activity.getString(R.string.kcs_base_url_must_start_with_https), message(modal(activity)));
    }

    @Test
    public void outdatedAppVersionIsRefused() throws Exception {
        ics.data.addProperty("minimumVersion", "4.21");
        IceApplication activity = launch("phone", ics.settingsUrl());
        // The dialog must show the server's versionMessage word for word.
        assertEquals(ics.data.get("versionMessage").getAsString(), message(modal(activity)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hiddenSettingsOpenOnlyWithPasscode() throws Exception {
        // An http URL is given, so the start ends in the error modal that offers the
        // hidden-settings button.
        IceApplication activity = launch("phone", "http://settings.invalid/");
        IceModalDialog modal = modal(activity);
        // The first passcode is meant to be refused and the second accepted; the null check after
        // the loop shows that the refused one started nothing.
        for (String passcode : new String[]{"1111", "2468"}) {
            modal.getView().findViewById(R.id.icemodaldialog_hiddensettings).performClick();
            // The most recent alert dialog is the passcode prompt that the click just opened.
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText(passcode);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSettingsIceActivity.class.getName(), settings.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
