package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API resource object: the id and type of {@link Entity} with the resource's attributes.
 */
public class ResourceObject<A> extends Entity {
    /**
     * Gson resolves A through the subclass that binds it, e.g. ReservationData.Attributes.
     */
    @SerializedName("attributes")
    private A attributes;

    public A getAttributes() {
        return attributes;
    }

    public void setAttributes(A attributes) {
        this.attributes = attributes;
    }
}
