package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * One key.
 */
public class KeyResponse {
    @SerializedName("data")
    private KeyData data;

    public KeyData getData() {
        return data;
    }

    public void setData(KeyData data) {
        this.data = data;
    }
}
