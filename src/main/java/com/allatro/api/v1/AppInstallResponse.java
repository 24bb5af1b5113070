package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * An app install as the server returns it.
 */
public class AppInstallResponse {
    @SerializedName("data")
    private AppInstallRequestData data;

    public AppInstallRequestData getData() {
        return data;
    }

    public void setData(AppInstallRequestData data) {
        this.data = data;
    }
}
