package com.allatro.api.v1;

import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * Reservations with the resources named by the include parameter.
 */
public class ReservationListWithGenericInformation extends Document<ReservationData[]> {
    @SerializedName("included")
    private Parcelable[] included;

    public Parcelable[] getIncluded() {
        return included;
    }

    public void setIncluded(Parcelable[] included) {
        this.included = included;
    }
}
