/*
 * Gives location and staff references their shared id and name, read from _id and name and
 * parceled as two strings in that order. Subclasses pass their Parcel to the protected constructor
 * and supply their own CREATOR.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Base of what a work order refers to by id and name: a location or a staff member.
 */
public abstract class WorkOrderRef implements Parcelable {
    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String name;

    protected WorkOrderRef() {
    }

    protected WorkOrderRef(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // getSimpleName names the runtime subclass, for example WorkOrderLocation: {id="7",
        // name="Lobby"}.
        return getClass().getSimpleName() + ": {id=\"" + id + "\", name=\"" + name + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
