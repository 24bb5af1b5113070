/*
 * Reservation record with internal and external IDs, a location ID and a lock type.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

data class AllatroReservation(
    val id: String,
    val externalReservationId: String,
    val locationId: String,
    val lockType: AllatroLockType
)
