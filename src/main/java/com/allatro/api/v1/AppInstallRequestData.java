/*
 * Builds the "data" object of CreateAppInstallRequest: a type string beside AppInstall attributes,
 * as {"type": ..., "attributes": {...}}. No type is set here, so the caller supplies it.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The app install resource of a creation request.
 */
public class AppInstallRequestData {
    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private AppInstall attributes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AppInstall getAttributes() {
        return attributes;
    }

    public void setAttributes(AppInstall attributes) {
        this.attributes = attributes;
    }
}
