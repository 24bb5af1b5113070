package com.allatro.mobilesdk.digitalkey.api

/**
 * Guest of a reservation.
 */
data class Guest(
    val firstName: String?,
    val lastName: String?,
    val middleName: String?,
    val email: String?,
)
