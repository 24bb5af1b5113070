/*
 * Declares a lock vendor's key step: createKey takes the reservation, backend client, app install,
 * key manager and logger and emits one DigitalKeyWithRx as a Single. destroy returns a
 * Completable, which the Assa Abloy creator builds by delegating to its SDK initializer.
 */
package com.allatro.mobilesdk.digitalkey

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Creates (or reuses) the digital key of a reservation for one lock vendor.
 */
internal interface KeyCreator {
    fun createKey(
        reservation: AllatroReservation,
        apiClient: KeyCreatorApiClient,
        appInstall: AllatroAppInstall,
        keyManager: KeyManager,
        logger: Logger
    ): Single<DigitalKeyWithRx>

    fun destroy(): Completable
}
