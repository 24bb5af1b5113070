/*
 * Gives the location resource the JSON names of its attributes and a Parcelable form; lockType
 * goes through the inherited enum helpers and name as a plain string.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A location (a room or door) resource, JSON type "location".
 */
public class LocationData extends ResourceData<LocationData.Attributes> {

    public LocationData() {
    }

    LocationData(Parcel in) {
        super(in);
    }

    /**
     * Reads lockType, then name, matching writeAttributes; a Parcel has no field names, so any
     * change of order on one side must be made on the other.
     */
    @Override
    Attributes readAttributes(Parcel in) {
        Attributes attributes = new Attributes();
        // LockType.values() gives readEnum the constants it may return.
        attributes.lockType = readEnum(in, LockType.values());
        attributes.name = in.readString();
        return attributes;
    }

    @Override
    void writeAttributes(Parcel out, Attributes attributes) {
        writeEnum(out, attributes.lockType);
        out.writeString(attributes.name);
    }

    /**
     * Android looks up this field by name when it unparcels a LocationData; newArray gives an
     * array of nulls.
     */
    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    /** The location's name and the lock vendor of its door. */
    public static class Attributes {
        @SerializedName("lock_type")
        private LockType lockType;

        @SerializedName("name")
        private String name;

        public LockType getLockType() {
            return lockType;
        }

        public void setLockType(LockType lockType) {
            this.lockType = lockType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
