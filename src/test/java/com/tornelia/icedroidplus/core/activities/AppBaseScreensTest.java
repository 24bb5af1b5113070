package com.tornelia.icedroidplus.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.utility.listeners.IMenuItemClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The main screens on the ICS stand-in: the menu, pushed and side-by-side pages, the PIN and pay-wall gates. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseScreensTest extends AppBaseIcsTestBase {

    private InfoFragment page(String url, String sectionId) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("sectionId", sectionId);
        InfoFragment info = new InfoFragment();
        info.setArguments(args);
        return info;
    }

    @Test
    public void phoneShowsTheMenuThenPushesAPageOverItUntilBack() throws Exception {
        ListView menu = activity.findViewById(R.id.mainactivity_menu);
        waitFor(() -> menu.getAdapter() != null);
        assertEquals("Hotel Information", menu.getAdapter().getItem(0).toString());
        assertEquals(18, menu.getAdapter().getCount());

        activity.pushFragment(page("WSGuestService.asmx/getLASectionInfo", "la1"), null);
        waitFor(() -> text(R.id.info_description).contains("public market"));
        assertEquals("Pike Place Market", text(R.id.info_title));
        assertEquals(View.GONE, menu.getVisibility());

        activity.onBackPressed();
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.mainactivity_content).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletShowsThePageInTheContentAreaBesideTheMenu() throws Exception {
        activity.changeFragment(page("WSGuestService.asmx/getHotelInfo", null), "Hotel Information", null, 3f);
        waitFor(() -> text(R.id.info_description).contains("Check-out is at 11:00"));
        View content = activity.findViewById(R.id.mainactivity_content);
        assertEquals(3f, ((LinearLayout.LayoutParams) content.getLayoutParams()).weight, 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainactivity_menu).getVisibility());
        assertEquals("Hotel Information", text(R.id.mainactivity_title));
    }

    @Test
    public void pinDialogStaysOpenOnAWrongPinAndLetsTheRightOneThrough() throws Exception {
        Bundle args = new Bundle();
        args.putString("pin", "4321");
        PinDialogFragment pin = new PinDialogFragment();
        pin.setArguments(args);
        boolean[] dismissed = {false};
        pin.setOnIceDialogDismissListener(() -> dismissed[0] = true);
        pin.show(activity.getFragmentManager(), "PinDialogFragment");
        waitFor(() -> pin.getDialog() != null && pin.getDialog().isShowing());
        EditText field = pin.getDialog().findViewById(R.id.pin_field);

        field.setText("1111");
        pin.getDialog().findViewById(R.id.pin_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pin.isPinSubmitted());
        assertFalse(dismissed[0]);
        assertEquals("The PIN is not correct", ((TextView) pin.getDialog().findViewById(R.id.pin_error)).getText().toString());

        field.setText("4321");
        pin.getDialog().findViewById(R.id.pin_submit).performClick();
        waitFor(() -> dismissed[0]);
        assertTrue(pin.isPinSubmitted());
    }

    @Test
    public void payWallOpensThePremiumItemOnlyForAPremiumGuest() throws Exception {
        GenericMenu spa = GenericMenu.parseJsonList(ics.data.getAsJsonObject("menus").get("main").toString()).get(12);
        List<GenericMenu> opened = new ArrayList<>();
        PayWallDialogFragment wall = new PayWallDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("menu", spa);
        wall.setArguments(args);
        wall.setMenuListener(new IMenuItemClickListener() {
            @Override
            public void determineMenuAction(GenericMenu menu) {
                opened.add(menu);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        wall.show(activity.getFragmentManager(), "PayWallDialogFragment");
        waitFor(() -> wall.getDialog() != null && wall.getDialog().isShowing());
        View unlock = wall.getDialog().findViewById(R.id.paywall_upgrade);

        unlock.performClick();
        assertTrue(opened.isEmpty());
        assertTrue(wall.getDialog().isShowing());

        GuestUserInfo.getInstance().premiumAllowed = true;
        try {
            unlock.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(spa), opened);
            assertTrue(wall.getDialog() == null || !wall.getDialog().isShowing());
        } finally {
            GuestUserInfo.getInstance().premiumAllowed = false;
        }
    }
}
