/*
 * didUnlock reads byte 0 without a size check, so it throws on an empty payload; containsData is
 * what tells that case apart.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper

/**
 * Reads a lock's status payload: byte 0 tells whether the door unlocked (1) or not (0), byte 1 why.
 */
internal object ByteArrayHelper {
    private val unlockReasons = mapOf(0 to "normal unlock", 1 to "passage mode", 2 to "privacy override")
    private val refusalReasons = mapOf(0 to "unknown", 1 to "key expired", 2 to "privacy set", 3 to "key revoked", 4 to "low battery")

    fun containsData(payload: ByteArray): Boolean = payload.isNotEmpty()

    fun didUnlock(payload: ByteArray): Boolean = payload[0].toInt() == 1

    fun detailedUnlockReason(payload: ByteArray): String = reason(payload, unlockReasons)

    fun detailedDidNotUnlockReason(payload: ByteArray): String = reason(payload, refusalReasons)

    private fun reason(payload: ByteArray, reasons: Map<Int, String>): String {
        // Byte 1 is read unsigned, so a byte 0xff gives code 255; a one-byte payload falls back to
        // code 0.
        val code = if (payload.size > 1) payload[1].toInt() and 0xff else 0
        // A code with no entry comes back as text: payload [0, 9] with refusalReasons gives "code
        // 9".
        return reasons[code] ?: "code $code"
    }
}
