package com.allatro.mobilesdk.digitalkey.api

/**
 * Reservation state as the backend reports it.
 */
enum class AllatroReservationState {
    /**
     * Same constants, in the same order, as ReservationState in the API model.
     */
    PENDING,
    RESERVED,
    PRE_CHECKED_IN,
    CHECKED_IN,
    CHECKED_OUT,
    ARCHIVED,
    CANCELED
}
