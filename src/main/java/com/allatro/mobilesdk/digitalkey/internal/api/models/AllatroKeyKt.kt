@file:JvmName("AllatroKeyKt")

package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * Drops keyRetrievalUrl; a AllatroKey carries only the two IDs.
 */
internal fun AllatroKeyCreationInfo.toAllatroKey(): AllatroKey {
    return AllatroKey(
        this.keyId,
        this.reservationId
    )
}

// The keystore ID, built from the reservation ID and the key ID
internal fun AllatroKey.getKeystoreId(): String {
    // For example, reservation "r1" and key "k9" give "r1_k9".
    return "${reservationId}_${keyId}"
}
