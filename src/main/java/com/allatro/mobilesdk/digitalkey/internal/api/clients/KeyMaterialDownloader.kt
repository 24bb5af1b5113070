package com.allatro.mobilesdk.digitalkey.internal.api.clients

import io.reactivex.Maybe

/**
 * Fetches a key's material from its retrieval URL; empty while the material is not ready.
 */
internal interface KeyMaterialDownloader {
    /**
     * clazz is the type the JSON body is read into.
     */
    fun <T> downloadKeyMaterial(url: String, clazz: Class<T>): Maybe<T>
}
