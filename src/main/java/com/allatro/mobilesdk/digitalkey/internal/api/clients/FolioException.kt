/*
 * Carries the HTTP status code and message of a failed folio download.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

internal class FolioException(val errorCode: Int, val errorMessage: String) :
    RuntimeException(errorMessage)
