/*
 * Wraps the loyalty import attributes as a JSON:API resource, with a type string beside an
 * attributes object. Gson serializes them under the type and attributes keys, and both fields stay
 * null until set.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The reservation resource of a loyalty import request.
 */
public class LoyaltyImportReservationRequestData {
    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private LoyaltyImportReservationRequestAttrs attributes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LoyaltyImportReservationRequestAttrs getAttributes() {
        return attributes;
    }

    public void setAttributes(LoyaltyImportReservationRequestAttrs attributes) {
        this.attributes = attributes;
    }
}
