package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location type resource, JSON type "location_type"; only its id and type are read, so it parcels
 * no attributes.
 */
public class LocationTypeData extends Entity implements Parcelable {

    public LocationTypeData() {
    }

    LocationTypeData(Parcel in) {
        // Only the id and type are parcelled, in the same order writeToParcel writes them.
        ResourceData.readIdAndType(this, in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the id and type and nothing else; this must stay the same as the constructor's
        // read.
        ResourceData.writeIdAndType(this, out);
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
