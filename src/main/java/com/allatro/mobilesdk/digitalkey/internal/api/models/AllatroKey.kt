/*
 * Identifies a key by key ID and reservation ID; equality compares both fields.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

data class AllatroKey(
    val keyId: String,
    val reservationId: String,
)
