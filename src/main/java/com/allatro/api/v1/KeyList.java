package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Keys of a reservation.
 */
public class KeyList {
    @SerializedName("data")
    private KeyData[] data;

    public KeyData[] getData() {
        return data;
    }

    public void setData(KeyData[] data) {
        this.data = data;
    }
}
