package com.allatro.api.v1.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * States of a work order. WorkOrder parcels the ordinal, so the order stays fixed.
 */
public enum WorkOrderStatus {
    @SerializedName("open")
    OPEN,

    @SerializedName("in_progress")
    IN_PROGRESS,

    @SerializedName("on_hold")
    ON_HOLD,

    @SerializedName("completed")
    COMPLETED,

    /**
     * Spelled "cancelled" here, while ReservationState uses "canceled"; Gson matches exactly.
     */
    @SerializedName("cancelled")
    CANCELLED
}
