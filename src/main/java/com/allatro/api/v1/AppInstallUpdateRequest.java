package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an app install update.
 */
public class AppInstallUpdateRequest {
    @SerializedName("data")
    private AppInstallUpdateData data;

    public AppInstallUpdateData getData() {
        return data;
    }

    public void setData(AppInstallUpdateData data) {
        this.data = data;
    }
}
