/*
 * Two blocking calls run together on subscription inside safeSingleFromRunnable: the user's
 * reservation is fetched for its affiliate, then the ticket is created under that affiliate.
 * Success is logged, and a 401 from either call is logged by handleOutdatedToken before the error
 * passes on.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.ticket.CreateTicketRequest
import com.allatro.api.v1.ticket.FormFieldDefaultValues
import com.allatro.api.v1.ticket.Kcsticket
import com.allatro.api.v1.ticket.TicketDetailsPart
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single

/**
 * Files tickets with the hotel of a reservation; the hotel (affiliate) is read from the reservation.
 */
internal class KcsTicketClientImpl(
    private val kcsBaseApi: Kcsbase,
    private val kcsTicketApi: Kcsticket,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger
) : KcsTicketClient {

    override fun postExpeditedCheckInRequest(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long
    ): Single<TicketDetailsResponse> =
        safeSingleFromRunnable(logger) {
            val affiliateId = kcsBaseApi.getUserReservation(reservationId, "").data.relationships.affiliate.data.id
            // Both form fields are sent as strings; timeOfCheckIn becomes its decimal text, so 42
            // is sent as "42".
            val details = arrayOf(
                TicketDetailsPart("notes", FormFieldDefaultValues.fromString(notes)),
                TicketDetailsPart("time_of_check_in", FormFieldDefaultValues.fromString(timeOfCheckIn.toString()))
            )
            kcsTicketApi.createTicket(affiliateId, CreateTicketRequest(EXPEDITED_CHECK_IN, reservationId, details))
        }.doOnSuccess { logger.info("Expedited check-in ticket '${it.id}' created for '$reservationId'") }
            .handleOutdatedToken(logger, credentialsProvider)

    companion object {
        // Ticket type sent with every expedited check-in request.
        private const val EXPEDITED_CHECK_IN = "expedited_check_in"
    }
}
