package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The app install resource of an update request.
 */
public class AppInstallUpdateData {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private AppInstallUpdate attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AppInstallUpdate getAttributes() {
        return attributes;
    }

    public void setAttributes(AppInstallUpdate attributes) {
        this.attributes = attributes;
    }
}
