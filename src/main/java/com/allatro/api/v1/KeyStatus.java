package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Key states as the API names them. toString gives the same name, for the status query parameter.
 */
public enum KeyStatus {
    @SerializedName("pending")
    PENDING,

    @SerializedName("active")
    ACTIVE,

    @SerializedName("revoked")
    REVOKED;

    @Override
    public String toString() {
        // Locale.US keeps the result the same on every device. Under a Turkish locale, for
        // example, "PENDING" would lowercase to a dotless "ı" and no longer match "pending".
        return name().toLowerCase(Locale.US);
    }
}
