/*
 * Implements Assa Abloy keys on top of BaseKeyCreator. A key counts as present once the Mobile
 * Keys wallet lists an entry matching aahKeyFilter for its id. Syncing asks the SDK for an
 * endpoint update and then checks the wallet again. The DigitalKeyWithRx it builds scans with that
 * key id and maps opening statuses from the trigger the factory also gave the wrapper.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * A key is there once the Mobile Keys SDK's wallet lists it (its card number is the key id).
 */
internal class AssaAbloyKeyCreator(
    initializer: AssaAbloySdkInitializer,
    private val mobileKeys: MobileKeysApiWrapper,
    private val openingTrigger: CustomOpeningTrigger,
    logger: Logger
) : BaseKeyCreator<AssaAbloySdkInitializer>(initializer, logger) {

    override val lockType = AllatroLockType.ASSA_ABLOY

    override fun destroy(): Completable = sdkInitializer.destroy()

    private fun walletHasKey(keyId: String) = mobileKeys.getMobileKeys().listMobileKeys().any(aahKeyFilter(keyId))

    override fun isKeyAvailableLocally(keyId: String, reservation: AllatroReservation): Single<Boolean> =
        Single.fromCallable { walletHasKey(keyId) }

    override fun syncKeyWithBackend(keyCreationInfo: AllatroKeyCreationInfo, reservation: AllatroReservation): Single<Boolean> =
        Single.fromCallable {
            // The update runs before the wallet check within one callable, and if the key is still
            // not listed the Single emits false.
            mobileKeys.getMobileKeys().endpointUpdate()
            walletHasKey(keyCreationInfo.keyId)
        }

    override fun toDigitalKey(allatroKey: AllatroKey, keyManager: KeyManager, reservation: AllatroReservation): DigitalKeyWithRx =
        object : DigitalKeyWithRx {
            override val keyId = allatroKey.keyId

            // Scanning starts on subscription. An error from starting or from the trigger becomes
            // UNLOCK_FAIL_KEY_REVOKED, and a status other than SUCCESS becomes UNLOCK_FAIL.
            // doFinally stops scanning on completion, error or disposal.
            override fun startScanning(): Observable<UnlockResult> =
                Completable.fromAction { mobileKeys.startScanning(keyId) }
                    .andThen(openingTrigger.getCurrentStatus())
                    .map { if (it == OpeningStatus.SUCCESS) UnlockResult.UNLOCK_SUCCESS else UnlockResult.UNLOCK_FAIL }
                    .onErrorReturnItem(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)
                    .doFinally { mobileKeys.stopScanning() }
        }
}
