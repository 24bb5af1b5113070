package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the app install creation.
 */
public class CreateAppInstallRequest {
    @SerializedName("data")
    private AppInstallRequestData data;

    public AppInstallRequestData getData() {
        return data;
    }

    public void setData(AppInstallRequestData data) {
        this.data = data;
    }
}
