/*
 * Holds a reservation id together with a date value of the key for that reservation.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db

import org.threeten.bp.LocalDateTime

internal data class DormakabaBlacklistDateEntity(
        val reservationId: String,

        val dormakabaKeyDate: LocalDateTime
)
