/*
 * parseJsonObject reads one control: type, id and both geometry arrays are required. switchExtra
 * is read only for type "switch", and thermExtra is read whenever the object is present. Any
 * missing required value throws JSONException, which RoomControlsConfiguration.parseJsonObject
 * passes on to its own caller.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One control of a room-controls page: a label, button, switch or thermostat, with its grid cell geometry for
 * landscape ("land": [x, y, width, height]) and portrait ("port").
 */
public class RoomControlsControl {
    public String type;
    public String id;
    public String label;
    /**
     * Filled from [x, y, width, height]; for example, "land": [0, 1, 2, 1] gives landX 0, landY 1,
     * landWidth 2 and landHeight 1.
     */
    public int landX, landY, landWidth, landHeight;
    public int portX, portY, portWidth, portHeight;
    /**
     * Null unless the type is "switch".
     */
    public SwitchExtra switchExtra;
    /**
     * Null unless the JSON holds a thermExtra object, whatever the type.
     */
    public ThermExtra thermExtra;

    /** The texts a switch shows when on and off. */
    public static class SwitchExtra {
        public String ControlTextOn;
        public String ControlTextOff;
    }

    /** The thermostat's unit and set-point range. */
    public static class ThermExtra {
        public String Units;
        public int MinSetPoint;
        public int MaxSetPoint;
    }

    static RoomControlsControl parseJsonObject(JSONObject json) throws JSONException {
        RoomControlsControl control = new RoomControlsControl();
        control.type = json.getString("type");
        control.id = json.getString("id");
        // The label is optional and becomes "" when missing.
        control.label = json.optString("label");
        // Each array needs at least four integers, otherwise JSONException is thrown; entries past
        // the fourth are ignored.
        JSONArray land = json.getJSONArray("land");
        control.landX = land.getInt(0);
        control.landY = land.getInt(1);
        control.landWidth = land.getInt(2);
        control.landHeight = land.getInt(3);
        JSONArray port = json.getJSONArray("port");
        control.portX = port.getInt(0);
        control.portY = port.getInt(1);
        control.portWidth = port.getInt(2);
        control.portHeight = port.getInt(3);
        if ("switch".equals(control.type)) {
            // For a switch, the extra object and both of its texts are required.
            JSONObject extra = json.getJSONObject("switchExtra");
            control.switchExtra = new SwitchExtra();
            control.switchExtra.ControlTextOn = extra.getString("ControlTextOn");
            control.switchExtra.ControlTextOff = extra.getString("ControlTextOff");
        }
        JSONObject therm = json.optJSONObject("thermExtra");
        if (therm != null) {
            control.thermExtra = new ThermExtra();
            // Units is optional, but both set points are required once thermExtra exists.
            control.thermExtra.Units = therm.optString("Units");
            control.thermExtra.MinSetPoint = therm.getInt("MinSetPoint");
            control.thermExtra.MaxSetPoint = therm.getInt("MaxSetPoint");
        }
        return control;
    }
}
