/*
 * Adds nothing to WorkOrderRef but its own CREATOR. A parcel holding a location is therefore
 * rebuilt as a WorkOrderLocation, and the base constructor reads its id and name.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;

/**
 * A location (room or area) a work order is about.
 */
public class WorkOrderLocation extends WorkOrderRef {

    public WorkOrderLocation() {
    }

    WorkOrderLocation(Parcel in) {
        super(in);
    }

    public static final Creator<WorkOrderLocation> CREATOR = new Creator<WorkOrderLocation>() {
        @Override
        public WorkOrderLocation createFromParcel(Parcel in) {
            return new WorkOrderLocation(in);
        }

        @Override
        public WorkOrderLocation[] newArray(int size) {
            return new WorkOrderLocation[size];
        }
    };
}
