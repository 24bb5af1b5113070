/*
 * Downloads a folio with an HTTP GET run inside a Single. A non-successful status becomes a
 * FolioException; a successful body is parsed by Gson into a FolioResponse.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.google.gson.Gson
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

import io.reactivex.Single

internal class FolioDownloaderImpl(
    private val gson: Gson,
    private val okHttpClient: OkHttpClient,
    private val logger: Logger
) :
    FolioDownloader {
    override fun downloadFolio(url: String): Single<Folio> =
        safeSingleFromRunnable(logger) {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            okHttpClient.newCall(request).execute()
        }.map { response ->

            if (!response.isSuccessful) {
                throw FolioException(response.code(), response.message())
            }
            mapFolioResponse(response.body().string())
        }

    fun mapFolioResponse(folioJson: String): Folio {
        val folio = gson.fromJson(folioJson, FolioResponse::class.java)
        // Only the first bill is kept; an empty list throws IndexOutOfBoundsException, which
        // inside map reaches subscribers as an error.
        return folio.bills[0]
    }

}
