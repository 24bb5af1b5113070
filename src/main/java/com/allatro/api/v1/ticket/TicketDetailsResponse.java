package com.allatro.api.v1.ticket;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.Instant;

/**
 * A ticket as the ticket service returns it: what was asked for, for which reservation, and the
 * work order the hotel made of it.
 */
public class TicketDetailsResponse {
    /**
     * Only the JSON names carry the leading underscore, for _id and _created.
     */
    @SerializedName("_id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("affiliate_id")
    private String affiliateId;

    @SerializedName("reservation_id")
    private String reservationId;

    /**
     * Parsed by LegacyTicketDetailsPartParser, so both the array form and the legacy object form
     * arrive as this array.
     */
    @SerializedName("details")
    private TicketDetailsPart[] details;

    @SerializedName("work_order")
    private WorkOrder workOrder;

    /**
     * Needs an Instant type adapter on the Gson instance.
     */
    @SerializedName("_created")
    private Instant created;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public String getReservationId() {
        return reservationId;
    }

    public TicketDetailsPart[] getDetails() {
        return details;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public Instant getCreated() {
        return created;
    }
}
