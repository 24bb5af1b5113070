package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A server task (asynchronous check-in or check-out) as a JSON:API resource.
 */
public class TaskDetails {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The task resource: its id, to poll with, and its status. */
    public static class Data {
        @SerializedName("id")
        private String id;

        @SerializedName("type")
        private String type;

        @SerializedName("attributes")
        private Task attributes;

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

        public Task getAttributes() {
            return attributes;
        }

        public void setAttributes(Task attributes) {
            this.attributes = attributes;
        }
    }
}
