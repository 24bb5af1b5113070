/*
 * A digital key for locks without a key wallet. On each scan it first checks that the key manager
 * still holds a key for the reservation, then hands scanning to the SDK wrapper.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Observable

internal class NoWalletDigitalKey(
    private val allatroKey: AllatroKey,
    private val sdkWrapper: NoWalletSdkWrapper,
    private val keyManager: KeyManager
) : DigitalKeyWithRx {

    override val keyId: String
        get() = allatroKey.keyId

    override fun startScanning(): Observable<UnlockResult> {
        // If no key is stored, toSingle fails with NoSuchElementException and NoSuchKeyFallback
        // maps it to a revoked result. The fallback also covers errors from the wrapper's scan
        // stream.
        return keyManager.getKey(allatroKey.reservationId)
            .toSingle()
            .flatMapObservable { proceedScanning(allatroKey) }
            .onErrorResumeNext(NoSuchKeyFallback)
    }

    private fun proceedScanning(allatroKey: AllatroKey): Observable<UnlockResult> {
        return sdkWrapper.startScanning(allatroKey)
    }

}
