/*
 * Plain pair linking a stored key id to its reservation id.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

data class KeyEntity(
    val reservationId: String,
    val keyId: String
)
