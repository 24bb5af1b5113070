/*
 * Clicks through the menus of MainIceActivity, which the base class sets up against the IcsServer,
 * using AppLauncher.click by item title. It reads the fragment in the content area through top()
 * and checks the texts shown, the activity records on the server and the activities or dialogs
 * started. Tests run with phone-sized defaults unless marked sw720dp-land, where items open beside
 * the main menu instead of replacing it. Some tests change ics.data before the click so that the
 * server answers with the changed menu, and setUp waits for the main menu to load so every test
 * starts from a filled list.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Clicks through the sample hotel's menus: the routers, their targets and their gates. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseMenuRoutesTest extends AppBaseIcsTestBase {

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The main menu's adapter is set after a background load, and click() and list() need it
        // in place.
        waitFor(() -> list(R.id.mainactivity_menu).getAdapter() != null);
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private void click(int listId, String title) {
        AppLauncher.click(activity, listId, title);
    }

    private Object top() {
        return activity.getFragmentManager().findFragmentById(R.id.mainactivity_content);
    }

    @Test
    public void phoneOpensASubMenuThenItsInfoPageAndRecordsTheClicks() throws Exception {
        click(R.id.mainactivity_menu, "Local Attractions");
        assertTrue(top() instanceof PhoneSubMenuFragment);
        click(R.id.menufragment_list, "Pike Place Market");
        // On a phone the info page replaces the menus, so the main menu is expected to be GONE.
        waitFor(() -> text(R.id.info_description).contains("public market"));
        assertEquals(View.GONE, list(R.id.mainactivity_menu).getVisibility());
        // The two clicks leave two records, and the one at index 1 must carry the submenu item's
        // menuId.
        waitFor(() -> ics.data.getAsJsonArray("activity").size() == 2);
        assertEquals("la1", ics.data.getAsJsonArray("activity").get(1).getAsJsonObject().get("menuId").getAsString());

        // The first back press leaves the info page and the second leaves the submenu; the main
        // menu shows again only after the back stack pops, so the check waits for it.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> list(R.id.mainactivity_menu).isShown());
    }

    @Test
    public void phoneAirlinesWithoutBoardingDetailsOpenAnEmptySubMenuAsOnATablet() throws Exception {
        // Removes passBoardingDetail from the second transportation item before the menu loads, so
        // the server serves Airlines without it.
        ics.data.getAsJsonObject("menus").getAsJsonArray("transportation").get(1).getAsJsonObject().remove("passBoardingDetail");
        click(R.id.mainactivity_menu, "Transportation");
        click(R.id.menufragment_list, "Airlines");
        assertTrue(top() instanceof PhoneSubMenuFragment);
        waitFor(() -> list(R.id.menufragment_list).getAdapter() != null);
        assertEquals(0, list(R.id.menufragment_list).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletRoutesIntoItsContentAreaBesideTheMenu() throws Exception {
        click(R.id.mainactivity_menu, "Dining");
        // On the tablet layout the submenu is a MenuFragment, and the chosen item opens next to
        // the main menu, which stays visible with the item's name as the title.
        assertTrue(top() instanceof MenuFragment);
        click(R.id.menufragment_list, "The Harbour Grill");
        waitFor(() -> text(R.id.info_description).contains("Seafood by the water"));
        assertTrue(list(R.id.mainactivity_menu).isShown());
        assertEquals("The Harbour Grill", text(R.id.mainactivity_title));
    }

    @Test
    public void pinGuardedItemStaysClosedUntilTheRightPin() throws Exception {
        click(R.id.mainactivity_menu, "Recreation");
        Object subMenu = top();
        // "0000" is meant to be refused and "2468" accepted; each round opens the PIN dialog anew.
        for (String entered : new String[]{"0000", "2468"}) {
            click(R.id.menufragment_list, "Fitness Center");
            PinDialogFragment pin = (PinDialogFragment) activity.getFragmentManager().findFragmentByTag("PinDialogFragment");
            ((TextView) pin.getDialog().findViewById(R.id.pin_field)).setText(entered);
            pin.getDialog().findViewById(R.id.pin_submit).performClick();
            // After a refused PIN the dialog is still there, so it is closed to let the next round
            // open a new one.
            if (pin.getDialog() != null) {
                pin.getDialog().findViewById(R.id.pin_close).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A refused PIN keeps the submenu as the top fragment, while the accepted one replaces
            // it with the item's page.
            assertEquals(entered.equals("0000"), top() == subMenu);
        }
        waitFor(() -> text(R.id.info_description).contains("second floor"));
    }

    @Test
    public void premiumItemOpensOnlyPastThePayWallForAPremiumGuest() throws Exception {
        // the in-room tablet of room 412, whose guest's stay has no premium access
        IceApplication start = AppLauncher.launch("inroom", ics.settingsUrl());
        // IceApplication fetches settings and a session before it starts anything, which is why
        // the wait allows 20 000 ms.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 20000);
        // The field now holds the in-room device's activity, so click() and top() work on it and
        // no longer on the one from setUp.
        activity = (MainIceActivity) AppLauncher.next(start);
        click(R.id.mainactivity_menu, "Spa");
        DialogFragment wall = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PayWallDialogFragment");
        assertTrue(wall instanceof PayWallDialogFragment && wall.getDialog().isShowing());
        View unlock = wall.getDialog().findViewById(R.id.paywall_upgrade);
        // With premiumAllowed false, the upgrade click must start no activity and must keep the
        // wall open with the refusal message.
        unlock.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(wall.getDialog().isShowing());
        assertEquals("Premium access is not available for your stay.",
            ((TextView) wall.getDialog().findViewById(R.id.paywall_message)).getText().toString());

        // The flag is set on the shared GuestUserInfo instance and put back in finally, so a
        // failed assertion does not leave it true.
        GuestUserInfo.getInstance().premiumAllowed = true;
        try {
            unlock.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(StoreIceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            GuestUserInfo.getInstance().premiumAllowed = false;
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletOpensInternetInTheBrowserWithItsAddressBarAndPlaysVideos() throws Exception {
        click(R.id.mainactivity_menu, "Internet");
        // Robolectric only records the started intent, so the browser activity is built from that
        // intent here.
        BrowserIceActivity browser = Robolectric.buildActivity(BrowserIceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = browser.findViewById(R.id.browser_webview);
        assertEquals("https://www.example.com/", shadowOf(web).getLastLoadedUrl());
        EditText address = browser.findViewById(R.id.browser_address);
        assertTrue(address.isShown());
        address.setText("www.example.org");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.example.org", shadowOf(web).getLastLoadedUrl());

        click(R.id.mainactivity_menu, "Welcome Video");
        // The video dialog is found by its tag, and the test checks the URI that was handed to its
        // VideoView.
        DialogFragment video = (DialogFragment) activity.getFragmentManager().findFragmentByTag("VideoDialogFragment");
        VideoView player = video.getDialog().findViewById(R.id.video_view);
        assertEquals("https://www.example.com/videos/welcome.mp4", shadowOf(player).getVideoURIString());
    }
}
