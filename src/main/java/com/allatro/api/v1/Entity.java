package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API resource identifier: the id and type of a related resource.
 */
public class Entity {
    /**
     * A string, as in JSON:API, even when the value looks numeric.
     */
    @SerializedName("id")
    private String id;

    /**
     * Names the resource kind, e.g. "location", and pairs with id to identify one resource.
     */
    @SerializedName("type")
    private String type;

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

    /** A relationship to one resource. */
    public static class ToOne extends Document<Entity> {
    }

    /** A relationship to several resources. */
    public static class ToMany extends Document<Entity[]> {
    }
}
