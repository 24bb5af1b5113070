/*
 * Declares the request for an expedited check-in ticket on a reservation, returning the ticket
 * details.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.ticket.TicketDetailsResponse

import io.reactivex.Single

interface KcsTicketClient {
    fun postExpeditedCheckInRequest(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long
    ): Single<TicketDetailsResponse>
}
