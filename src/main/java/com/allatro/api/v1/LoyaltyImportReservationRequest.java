package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a reservation import by loyalty number.
 */
public class LoyaltyImportReservationRequest {
    @SerializedName("data")
    private LoyaltyImportReservationRequestData data;

    public LoyaltyImportReservationRequestData getData() {
        return data;
    }

    public void setData(LoyaltyImportReservationRequestData data) {
        this.data = data;
    }
}
