package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a key creation.
 */
public class CreateNewKeyRequest {
    @SerializedName("data")
    private CreateKeyData data;

    public CreateKeyData getData() {
        return data;
    }

    public void setData(CreateKeyData data) {
        this.data = data;
    }
}
