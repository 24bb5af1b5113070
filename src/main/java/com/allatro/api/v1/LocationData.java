package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A location (a room or door) resource, JSON type "location".
 */
public class LocationData extends ResourceData {
    @SerializedName("attributes")
    private Attributes attributes;

    public LocationData() {
    }

    LocationData(Parcel in) {
        super(in);
        if (in.readInt() == 1) {
            attributes = new Attributes();
            attributes.lockType = readEnum(in, LockType.values());
            attributes.name = in.readString();
        }
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(attributes == null ? 0 : 1);
        if (attributes != null) {
            writeEnum(out, attributes.lockType);
            out.writeString(attributes.name);
        }
    }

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
