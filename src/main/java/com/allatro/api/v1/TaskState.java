package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * States of a server task, as its status field names them. Task parcels the ordinal, so the order
 * stays fixed.
 */
public enum TaskState {
    /**
     * Status names are upper-case, unlike ReservationState; Gson matches exactly, so "pending"
     * would give null.
     */
    @SerializedName("PENDING")
    PENDING,

    @SerializedName("STARTED")
    STARTED,

    @SerializedName("RETRY")
    RETRY,

    @SerializedName("SUCCESS")
    SUCCESS,

    @SerializedName("FAILURE")
    FAILURE,

    @SerializedName("REVOKED")
    REVOKED
}
