package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Completable

/**
 * No-op implementation of [VendorSdkInitializer] for lock vendors which
 * don't need any SDK initialization or destroying
 */
internal class NoOpSdkInitializer : VendorSdkInitializer {

    /**
     * Completes immediately; nothing is started or registered.
     */
    override fun initialize(
        apiClient: KeyCreatorApiClient,
        appInstall: AllatroAppInstall
    ): Completable = Completable.complete()

    /**
     * Completes immediately, so callers may destroy without tracking state.
     */
    override fun destroy(): Completable = Completable.complete()
}
