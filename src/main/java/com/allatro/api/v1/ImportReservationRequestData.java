/*
 * Nests ImportReservationRequestAttrs under a caller-set type to form the "data" of
 * ImportReservationRequest, giving {"data": {"type": ..., "attributes": {"import_code": ...,
 * "last_name": ...}}}.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The reservation resource of an import request.
 */
public class ImportReservationRequestData {
    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private ImportReservationRequestAttrs attributes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ImportReservationRequestAttrs getAttributes() {
        return attributes;
    }

    public void setAttributes(ImportReservationRequestAttrs attributes) {
        this.attributes = attributes;
    }
}
