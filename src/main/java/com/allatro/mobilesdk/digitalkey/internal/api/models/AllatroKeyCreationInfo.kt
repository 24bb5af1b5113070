/*
 * Key IDs as created, plus an optional retrieval URL that defaults to null.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

data class AllatroKeyCreationInfo(
    val keyId: String,
    val reservationId: String,
    val keyRetrievalUrl: String? = null
)
