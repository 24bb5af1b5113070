package com.allatro.api.v1.ticket;

import android.os.Parcel;

/**
 * A staff member a work order names: who created it or who it is assigned to.
 */
public class GemsUserRef extends WorkOrderRef {

    public GemsUserRef() {
    }

    /**
     * Adds no fields; WorkOrderRef reads id and name in the order its writeToParcel writes them.
     */
    GemsUserRef(Parcel in) {
        super(in);
    }

    public static final Creator<GemsUserRef> CREATOR = new Creator<GemsUserRef>() {
        @Override
        public GemsUserRef createFromParcel(Parcel in) {
            return new GemsUserRef(in);
        }

        @Override
        public GemsUserRef[] newArray(int size) {
            return new GemsUserRef[size];
        }
    };
}
