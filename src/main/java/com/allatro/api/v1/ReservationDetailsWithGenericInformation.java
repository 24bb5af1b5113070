package com.allatro.api.v1;

import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * One reservation with the resources named by the include parameter.
 */
public class ReservationDetailsWithGenericInformation {
    @SerializedName("data")
    private ReservationData data;

    @SerializedName("included")
    private Parcelable[] included;

    public ReservationData getData() {
        return data;
    }

    public void setData(ReservationData data) {
        this.data = data;
    }

    public Parcelable[] getIncluded() {
        return included;
    }

    public void setIncluded(Parcelable[] included) {
        this.included = included;
    }
}
