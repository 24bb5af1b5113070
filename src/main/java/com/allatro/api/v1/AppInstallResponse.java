package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * An app install as the server returns it.
 */
public class AppInstallResponse {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The app install resource. */
    public static class Data {
        @SerializedName("id")
        private String id;

        @SerializedName("type")
        private String type;

        @SerializedName("attributes")
        private AppInstall attributes;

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

        public AppInstall getAttributes() {
            return attributes;
        }

        public void setAttributes(AppInstall attributes) {
            this.attributes = attributes;
        }
    }
}
