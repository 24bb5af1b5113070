/*
 * One map destination that can be built from a JSON object and passed between screens in a Parcel.
 * The four strings are written to the Parcel in a fixed order and read back in the same order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One destination of the map: its name, address and coordinates in the form "(lat, lng)", both as given and in
 * GCJ-02 (for the static web map).
 */
public class DirectionItemInfo implements Parcelable {
    public String directionTo;
    public String directionLocation;
    public String coordinates;
    public String coordinatesGCJ02;

    public DirectionItemInfo() {
    }

    /**
     * A missing member becomes null, not "", thanks to the null fallback. Callers must check each
     * field for null.
     */
    static DirectionItemInfo parseJson(JSONObject o) {
        DirectionItemInfo item = new DirectionItemInfo();
        item.directionTo = o.optString("directionTo", null);
        item.directionLocation = o.optString("directionLocation", null);
        item.coordinates = o.optString("coordinates", null);
        item.coordinatesGCJ02 = o.optString("coordinatesGCJ02", null);
        return item;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Adding a field means changing both
     * places in step.
     */
    protected DirectionItemInfo(Parcel in) {
        directionTo = in.readString();
        directionLocation = in.readString();
        coordinates = in.readString();
        coordinatesGCJ02 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so fields left null by parseJson survive the round trip.
        dest.writeString(directionTo);
        dest.writeString(directionLocation);
        dest.writeString(coordinates);
        dest.writeString(coordinatesGCJ02);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    /**
     * The field Android looks up to rebuild the object from a Parcel.
     */
    public static final Creator<DirectionItemInfo> CREATOR = new Creator<DirectionItemInfo>() {
        @Override
        public DirectionItemInfo createFromParcel(Parcel in) {
            return new DirectionItemInfo(in);
        }

        @Override
        public DirectionItemInfo[] newArray(int size) {
            return new DirectionItemInfo[size];
        }
    };
}
