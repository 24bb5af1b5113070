/*
 * Holds one thermostat's state, built by merging a room-controls status message over the previous
 * status and passed between components as a Parcelable. parseJsonObject drops messages meant for
 * another view. Any field absent from the message takes the current value, so a partial update
 * keeps the rest. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thermostat's reported state from a room-controls "status" update. An update may carry only some of the fields;
 * the others keep the current status's values.
 */
public class ThermostatStatus implements Parcelable {
    public String controlID;
    public double currentTemp;
    public int setPoint;
    public String mode;

    /** Null when the update is for another page than viewId. */
    public static ThermostatStatus parseJsonObject(JSONObject msg, ThermostatStatus current, int viewId) throws JSONException {
        // getInt throws JSONException when viewID is missing, so such a message fails instead of
        // returning null.
        if (msg.getInt("viewID") != viewId) {
            return null;
        }
        // A new object is filled so the caller's current status is never changed. With no current
        // status, fields the message lacks stay null or 0.
        ThermostatStatus status = new ThermostatStatus();
        if (current != null) {
            status.controlID = current.controlID;
            status.currentTemp = current.currentTemp;
            status.setPoint = current.setPoint;
            status.mode = current.mode;
        }
        // Each opt call defaults to the copied value; for example, current setPoint 21 and a
        // message with only currentTemp 22.5 give setPoint 21 and currentTemp 22.5.
        status.controlID = msg.optString("controlID", status.controlID);
        status.currentTemp = msg.optDouble("currentTemp", status.currentTemp);
        status.setPoint = msg.optInt("setPoint", status.setPoint);
        status.mode = msg.optString("mode", status.mode);
        return status;
    }

    public ThermostatStatus() {
    }

    protected ThermostatStatus(Parcel in) {
        controlID = in.readString();
        currentTemp = in.readDouble();
        setPoint = in.readInt();
        mode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(controlID);
        dest.writeDouble(currentTemp);
        dest.writeInt(setPoint);
        dest.writeString(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThermostatStatus> CREATOR = new Creator<ThermostatStatus>() {
        @Override
        public ThermostatStatus createFromParcel(Parcel in) {
            return new ThermostatStatus(in);
        }

        @Override
        public ThermostatStatus[] newArray(int size) {
            return new ThermostatStatus[size];
        }
    };
}
