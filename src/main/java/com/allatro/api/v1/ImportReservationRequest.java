package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a reservation import by confirmation number.
 */
public class ImportReservationRequest {
    @SerializedName("data")
    private ImportReservationRequestData data;

    public ImportReservationRequestData getData() {
        return data;
    }

    public void setData(ImportReservationRequestData data) {
        this.data = data;
    }
}
