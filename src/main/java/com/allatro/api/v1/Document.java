package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API document, or relationship, whose primary data is a T (a resource or an array of them).
 */
public class Document<T> {
    /**
     * Either one resource or an array, depending on T. It is null when the JSON has no "data".
     */
    @SerializedName("data")
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
