package com.tornelia.icedroidplus.core.mobilekey.persistence

/**
 * A reservation of the guest kept on the device for the mobile key; keyId is set once it has a key.
 */
data class Reservation(
    val reservationId: String,
    val roomNumber: String,
    val hotelName: String,
    val keyId: String? = null
) {
    /**
     * An empty key id counts as no key, the same as null.
     */
    val hasKey: Boolean get() = !keyId.isNullOrEmpty()
}
