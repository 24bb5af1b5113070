/*
 * Builds the "data" of CreateNewKeyRequest: a type string beside KeyCreate attributes. The type
 * has no default here, so the caller sets the one the server expects.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The key resource of a creation request.
 */
public class CreateKeyData {
    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private KeyCreate attributes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public KeyCreate getAttributes() {
        return attributes;
    }

    public void setAttributes(KeyCreate attributes) {
        this.attributes = attributes;
    }
}
