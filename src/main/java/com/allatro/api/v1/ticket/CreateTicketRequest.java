package com.allatro.api.v1.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a new ticket: its type, the reservation it is about and the filled-in fields.
 */
public class CreateTicketRequest {
    @SerializedName("type")
    private final String type;

    @SerializedName("reservation_id")
    private final String reservationId;

    /**
     * Final fields: a request is built once and only read by Gson. The array is kept as passed,
     * not copied.
     */
    @SerializedName("details")
    private final TicketDetailsPart[] details;

    public CreateTicketRequest(String type, String reservationId, TicketDetailsPart[] details) {
        this.type = type;
        this.reservationId = reservationId;
        this.details = details;
    }
}
