package com.allatro.mobilesdk.digitalkey.internal.persistence

/**
 * Encrypted key-value store for key material.
 */
internal interface Keystore {
    fun put(key: String, value: String)
    /**
     * Nullable, so callers must handle a missing entry.
     */
    fun get(key: String): String?
    fun remove(key: String)
    /**
     * Wipes all key material.
     */
    fun clear()
}
