/*
 * Gson target for folio JSON, whose bills list holds the folios.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.mobilesdk.digitalkey.api.Folio

internal class FolioResponse(val bills: List<Folio>)
