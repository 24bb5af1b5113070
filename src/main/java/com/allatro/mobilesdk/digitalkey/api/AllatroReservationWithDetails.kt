package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.Instant

/**
 * Detailed reservation information
 *
 * @property id - identifier of reservation
 * @property externalId - external identifier of reservation
 * @property confirmationNumber - confirmation identifier of reservation
 * @property lockType - lock supported
 * @property isLockPresent - whether a supported lock is present
 * @property checkInTime - time when check-in to hotel expected
 * @property checkOutTime - time when check-out from hotel expected
 * @property canCheckIn - check-in action is allowed for provided reservation
 * @property canCheckOut - check-out action is allowed for provided reservation
 * @property room - room assigned to the reservation
 * @property state - reservation state
 * @property guest - guest information
 * @property hotel - hotel information
 */
data class AllatroReservationWithDetails(
    val id: String,
    val externalId: String?,
    val confirmationNumber: String?,
    val lockType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val checkOutTime: Instant,
    val canCheckIn: Boolean,
    val canCheckOut: Boolean,
    val room: String,
    val state: AllatroReservationState,
    val guest: Guest,
    val hotel: Hotel,
) {
    /**
     * Computed once from lockType when the object is built; NONE and UNSUPPORTED both count as no
     * lock, every other type counts as present. Being a body property, it is left out of equals,
     * hashCode, toString and copy arguments.
     */
    val isLockPresent = lockType != AllatroReservationKeyType.NONE && lockType != AllatroReservationKeyType.UNSUPPORTED

    /**
     * Kept only as an alias so existing callers still compile; new code should read isLockPresent.
     */
    @Deprecated(
        message = "Use isLockPresent method instead",
        replaceWith = ReplaceWith("isLockPresent"),
    )
    /**
     * Copies the already computed isLockPresent value, so the two can never differ.
     */
    val isKeyPresent = isLockPresent
}
