package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Reservation states as the API names them. toString gives the same name, for the state query
 * parameter.
 */
public enum ReservationState {
    @SerializedName("pending")
    PENDING,

    @SerializedName("reserved")
    RESERVED,

    @SerializedName("pre_checked_in")
    PRE_CHECKED_IN,

    @SerializedName("checked_in")
    CHECKED_IN,

    @SerializedName("checked_out")
    CHECKED_OUT,

    @SerializedName("archived")
    ARCHIVED,

    @SerializedName("canceled")
    CANCELED;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
