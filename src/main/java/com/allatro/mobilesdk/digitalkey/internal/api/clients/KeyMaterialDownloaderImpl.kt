/*
 * The GET runs as a blocking OkHttp call inside safeSingleFromRunnable at subscription; the
 * response status then picks between a value, an empty result and an error.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.google.gson.Gson
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import io.reactivex.Maybe

/**
 * GETs key material from the key's retrieval URL; a 404 means the material is not ready yet.
 */
internal class KeyMaterialDownloaderImpl(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    private val logger: Logger
) : KeyMaterialDownloader {

    override fun <T> downloadKeyMaterial(url: String, clazz: Class<T>): Maybe<T> =
        safeSingleFromRunnable(logger) {
            okHttpClient.newCall(Request.Builder().url(url).get().build()).execute()
        }.flatMapMaybe { response ->
            val body = response.body().string()
            when {
                // Any 2xx parses the body as clazz. Any other code except 404 fails: a 500, for
                // example, gives an IllegalStateException naming the code and message.
                response.isSuccessful -> Maybe.just(gson.fromJson(body, clazz))
                response.code() == 404 -> Maybe.empty()
                else -> Maybe.error(IllegalStateException("Key material download failed: ${response.code()} ${response.message()}"))
            }
        }
}
