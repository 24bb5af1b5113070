/*
 * Builds a vertical thermostat panel with the current temperature and set point above a down/up
 * button row, all given fixed ids. State comes from outside: setThermExtraInfo supplies units and
 * set-point limits, updateThermostat stores the latest ThermostatStatus, and both feed
 * updateThermostatLayout. A button click sends a setPoint command for the stored set point plus or
 * minus one to the RoomControlsGateway as JSON and changes nothing locally. The tag must hold the
 * RoomControlsControl before any click, because its id names the control in the command.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.domain.ThermostatStatus;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;

/**
 * A room thermostat: the current temperature, the set point and mode, and buttons that ask the room-controls gateway
 * for a set point one degree lower or higher (within the control's range). The display changes only when the
 * gateway's status update comes back. The control's RoomControlsControl is its tag.
 */
public class ThermostatControl extends LinearLayout {
    private final RoomControlsConfiguration configuration;
    /**
     * Sent unchanged as the command's viewID.
     */
    private final int viewId;
    private final TextViewPlus current;
    private final TextViewPlus setPoint;
    private final ButtonPlus down;
    private final ButtonPlus up;
    /**
     * Null until setThermExtraInfo; while it is null the units are empty and the set point has no
     * bounds.
     */
    private RoomControlsControl.ThermExtra thermExtra;
    /**
     * Null until the first updateThermostat; the buttons stay disabled while it is null, so
     * onClick never reads a null status.
     */
    private ThermostatStatus status;

    public ThermostatControl(Context context, RoomControlsConfiguration configuration, int viewId) {
        super(context);
        this.configuration = configuration;
        this.viewId = viewId;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.roomcontrols_thermostat_background);
        current = new TextViewPlus(context);
        current.setId(R.id.roomcontrols_thermostat_current);
        current.setGravity(Gravity.CENTER);
        current.setTextSize(32);
        current.setTextColor(context.getColor(R.color.roomcontrols_text));
        addView(current);
        setPoint = new TextViewPlus(context);
        setPoint.setId(R.id.roomcontrols_thermostat_setpoint);
        setPoint.setGravity(Gravity.CENTER);
        setPoint.setTextColor(context.getColor(R.color.roomcontrols_text));
        addView(setPoint);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        down = addButton(buttons, R.id.roomcontrols_thermostat_down, R.string.roomcontrols_thermostat_down, -1);
        up = addButton(buttons, R.id.roomcontrols_thermostat_up, R.string.roomcontrols_thermostat_up, 1);
        addView(buttons);
        // Runs before any status exists, so the control first shows the waiting text with both
        // buttons disabled.
        updateThermostatLayout();
    }

    private ButtonPlus addButton(LinearLayout row, int id, int text, final int step) {
        ButtonPlus button = new ButtonPlus(getContext());
        button.setId(id);
        button.setText(text);
        button.setBackgroundResource(R.drawable.roomcontrols_button_background);
        button.setTextColor(getContext().getColor(R.color.roomcontrols_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the status at click time; with a set point of 21, the down button asks for
                // 20.
                requestSetPoint(status.setPoint + step);
            }
        });
        row.addView(button);
        return button;
    }

    public void setThermExtraInfo(RoomControlsControl.ThermExtra thermExtra) {
        // Does not redraw; the new units and limits appear on the next updateThermostatLayout or
        // updateThermostat call.
        this.thermExtra = thermExtra;
    }

    public void updateThermostat(ThermostatStatus status) {
        this.status = status;
        updateThermostatLayout();
    }

    /** Shows the status in the control's units; the buttons wait for the first status. */
    public void updateThermostatLayout() {
        String units = thermExtra == null ? "" : thermExtra.Units;
        if (status == null) {
            current.setText(R.string.roomcontrols_thermostat_waiting);
            setPoint.setText("");
        } else {
            // The string resources take the temperature and then the units; the set-point text
            // also takes the mode, with a null mode shown as empty.
            current.setText(getContext().getString(R.string.roomcontrols_thermostat_current, status.currentTemp, units));
            setPoint.setText(getContext().getString(R.string.roomcontrols_thermostat_setpoint, status.setPoint, units,
                    status.mode == null ? "" : status.mode));
        }
        // With MinSetPoint 16, down is enabled at set point 17 (a click asks for 16) and disabled
        // at 16, so a request never goes below the minimum; up mirrors this against MaxSetPoint.
        down.setEnabled(status != null && (thermExtra == null || status.setPoint > thermExtra.MinSetPoint));
        up.setEnabled(status != null && (thermExtra == null || status.setPoint < thermExtra.MaxSetPoint));
    }

    private void requestSetPoint(int value) {
        JSONBuilder json = new JSONBuilder();
        json.addField("roomID", configuration.roomNumber);
        json.addField("viewID", Integer.toString(viewId));
        // All values are sent as strings; the control id comes from the tag, cast to
        // RoomControlsControl.
        json.addField("controlID", ((RoomControlsControl) getTag()).id);
        json.addField("commandType", "setPoint");
        json.addField("value", Integer.toString(value));
        // Nothing on screen changes here; the new set point shows once a status reaches
        // updateThermostat.
        RoomControlsGateway.getInstance().sendCommand(json.toString());
    }
}
