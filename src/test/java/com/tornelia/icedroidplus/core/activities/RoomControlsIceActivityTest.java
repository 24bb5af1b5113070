/*
 * Checks that the room controls screen builds its pages from the gateway's configuration, sends a
 * command when a control is clicked, and redraws controls from the gateway's state updates. It
 * also checks that the screen dims while the connection is down. setUp points GlobalSettings at
 * the RoomGatewayServer before any activity is built. Each test must assign controller, because
 * tearDown pauses, stops and destroys it before stopping the server. state reads the server's
 * stored value for a control, which shows a command arrived.
 */
package com.tornelia.icedroidplus.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tornelia.android.widget.DynamicGridLayout;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.icedroidplus.core.LooperWaits;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import roomgateway.RoomGatewayServer;

/** Room controls against the room-gateway stand-in (sample room 412: a lights page and a climate page). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoomControlsIceActivityTest {
    private RoomGatewayServer gateway;
    private ActivityController<RoomControlsIceActivity> controller;

    @Before
    public void setUp() throws Exception {
        gateway = new RoomGatewayServer(0);
        GlobalSettings.getInstance().roomControlsUrl = gateway.baseUrl();
        // Room "412" selects the sample room's configuration on the server.
        GlobalSettings.getInstance().roomControlsRoom = "412";
    }

    @After
    public void tearDown() {
        // The activity is torn down before the server, so its connection closes while the server
        // is still up.
        controller.pause().stop().destroy();
        gateway.stop();
    }

    @Test
    public void controlsShowCommandsGoOutAndUpdatesComeBack() throws Exception {
        // The start opens the main screen with checkRoomControls on phones; the main screen opens the room controls.
        MainIceActivity main = Robolectric.buildActivity(MainIceActivity.class,
                new Intent().putExtra("checkRoomControls", true)).setup().get();
        // With checkRoomControls set, the main screen starts the room controls; building from that
        // intent keeps its extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomControlsIceActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(RoomControlsIceActivity.class, next).setup();
        DynamicGridLayout grid = controller.get().findViewById(R.id.roomcontrols_grid);
        // The lights page has four controls, which appear once the configuration arrives over the
        // socket.
        waitFor(() -> grid.getChildCount() == 4);
        assertEquals("Lights", text(controller.get().findViewById(R.id.roomcontrols_view)));
        assertEquals("Bedroom lights", text(grid.getChildAt(0)));

        RadioButtonPlus ceiling = (RadioButtonPlus) grid.getChildAt(1);
        waitFor(() -> "Ceiling: on".equals(text(ceiling)));  // the gateway's state, sent right after the configuration
        RadioButtonPlus reading = (RadioButtonPlus) grid.getChildAt(2);
        reading.performClick();
        // The label changes locally at once; the wait below shows the command also reached the
        // server.
        assertEquals("Reading: on", text(reading));
        waitFor(() -> Boolean.TRUE.equals(state("sw-reading")));

        // "All off" changes nothing itself: the switch goes off only through the gateway's update.
        grid.getChildAt(3).performClick();
        // Both switches go off only after the server's update arrives, so the test waits rather
        // than asserting at once.
        waitFor(() -> !reading.isChecked() && !ceiling.isChecked());
        assertEquals("Reading: off", text(reading));

        // Each page change slides the grid out and must bring it back on screen for the rebuilt page.
        controller.get().findViewById(R.id.roomcontrols_viewnext).performClick();
        // Position 0 and alpha 1 mean the slide-in animation for the climate page has finished.
        waitFor(() -> grid.getChildCount() == 2 && "Climate".equals(text(controller.get().findViewById(R.id.roomcontrols_view)))
                && grid.getX() == 0 && grid.getAlpha() == 1);
        View thermostat = grid.getChildAt(1);
        TextView setPoint = thermostat.findViewById(R.id.roomcontrols_thermostat_setpoint);
        waitFor(() -> text(setPoint).startsWith("Set to 72"));
        assertEquals("71.5°F", text(thermostat.findViewById(R.id.roomcontrols_thermostat_current)));
        thermostat.findViewById(R.id.roomcontrols_thermostat_up).performClick();
        // One tap on up raises the set point from 72 to 73, shown with the mode.
        waitFor(() -> text(setPoint).equals("Set to 73°F · cool"));
        waitFor(() -> ((JSONObject) state("th-room")).optInt("setPoint") == 73);

        controller.get().findViewById(R.id.roomcontrols_viewprevious).performClick();
        waitFor(() -> grid.getChildCount() == 4 && "Lights".equals(text(controller.get().findViewById(R.id.roomcontrols_view)))
                && grid.getX() == 0 && grid.getAlpha() == 1);
    }

    @Test
    public void lostConnectionDimsUntilReconnectAndPauseResumeKeepsTheScreen() {
        // Built without an intent, unlike the first test.
        controller = Robolectric.buildActivity(RoomControlsIceActivity.class).setup();
        DynamicGridLayout grid = controller.get().findViewById(R.id.roomcontrols_grid);
        View dimmer = controller.get().findViewById(R.id.roomcontrols_dimmer_layout);
        waitFor(() -> grid.getChildCount() == 4);

        // Restarting the server drops the socket, so the dimmer must show and then hide once
        // reconnected.
        gateway.restart();
        waitFor(() -> dimmer.getVisibility() == View.VISIBLE);
        waitFor(() -> dimmer.getVisibility() == View.INVISIBLE && RoomControlsGateway.getInstance().isConnected());

        controller.pause().resume();
        waitFor(() -> RoomControlsGateway.getInstance().isConnected());
        assertFalse(controller.get().isFinishing());
        // Pause and resume reconnect without finishing the activity or emptying the grid.
        assertTrue(grid.getChildCount() > 0);
    }

    private Object state(String control) {
        try {
            return gateway.state("412", control);
        } catch (Exception e) {
            // Wraps checked exceptions so the method can be called inside BooleanSupplier lambdas.
            throw new AssertionError(e);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // Runs the main looper (and its clock, for the page animation) while the socket threads work.
    private static void waitFor(BooleanSupplier condition) {
        // Fails after 20,000 ms if the condition never holds.
        LooperWaits.waitUntil(condition, 20000);
    }
}
