/*
 * Contract for starting a vendor SDK with an API client and the app install, and for tearing it
 * down, both as Completables.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Completable

internal interface VendorSdkInitializer {
    fun initialize(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable
    fun destroy(): Completable
}
