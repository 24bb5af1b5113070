package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * Stored reservation row; lockType records which AllatroLockType the reservation's keys use.
 */
data class ReservationEntity(
    val reservationId: String,
    val externalReservationId: String,
    val locationId: String,
    val lockType: AllatroLockType
)
