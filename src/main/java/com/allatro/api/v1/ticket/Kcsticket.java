package com.allatro.api.v1.ticket;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Retrofit 1 interface of the ticket service; paths are appended to the endpoint's /ticket path.
 */
public interface Kcsticket {

    /**
     * Synchronous Retrofit 1 call: it blocks, so call it off the main thread.
     */
    @POST("/affiliates/{affiliate_id}/tickets")
    TicketDetailsResponse createTicket(@Path("affiliate_id") String affiliateId, @Body CreateTicketRequest ticket);
}
