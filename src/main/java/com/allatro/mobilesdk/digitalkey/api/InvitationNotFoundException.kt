/*
 * Unchecked exception whose message embeds the confirmation number and last name that matched no
 * reservation.
 */
package com.allatro.mobilesdk.digitalkey.api

class InvitationNotFoundException(confirmationNumber: String, lastName: String) :
        RuntimeException("Reservation for confirmation number '$confirmationNumber' and last name '$lastName' was not found")
