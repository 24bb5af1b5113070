package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location type resource, JSON type "location_type"; only its id and type are read.
 */
public class LocationTypeData extends ResourceData {

    public LocationTypeData() {
    }

    LocationTypeData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LocationTypeData> CREATOR = new Parcelable.Creator<LocationTypeData>() {
        public LocationTypeData createFromParcel(Parcel in) {
            return new LocationTypeData(in);
        }

        public LocationTypeData[] newArray(int size) {
            return new LocationTypeData[size];
        }
    };
}
