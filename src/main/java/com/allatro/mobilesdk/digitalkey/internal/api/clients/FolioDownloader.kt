/*
 * Turns a folio URL, as getFolio obtains it from the backend, into a Folio.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.mobilesdk.digitalkey.api.Folio
import io.reactivex.Single

interface FolioDownloader {
    fun downloadFolio(url: String): Single<Folio>
}
