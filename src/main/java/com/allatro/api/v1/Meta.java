package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the JSON:API meta objects. It has no fields of its own; subclasses parcel theirs after
 * calling writeToParcel and the Parcel constructor here.
 */
public class Meta implements Parcelable {

    public Meta() {
    }

    /**
     * Reads nothing, matching writeToParcel; a subclass calls this first, then reads its own
     * fields in the order it wrote them.
     */
    protected Meta(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public String toString() {
        return "Meta: {}";
    }

    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        public Meta createFromParcel(Parcel in) {
            return new Meta(in);
        }

        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };
}
