/*
 * Creates keys for locks without a key wallet. It passes NoOpSdkInitializer to the base class, so
 * no vendor SDK setup or registration happens. Key availability and backend sync are answered by
 * the SDK wrapper, and each key becomes a NoWalletDigitalKey.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.keycreator.NoOpSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.keycreator.VendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Key creator for locks without a key wallet
 *
 * Delegates all key retrieval and scanning to [NoWalletSdkWrapper]
 */
internal class NoWalletKeyCreator(
    private val sdkWrapper: NoWalletSdkWrapper,
    override val lockType: AllatroLockType,
    logger: Logger,
    timerScheduler: Scheduler = Schedulers.computation()
) : BaseKeyCreator<VendorSdkInitializer>(
    sdkInitializer = NoOpSdkInitializer(),
    logger = logger,
    timerScheduler = timerScheduler
) {

    /**
     * Completes at once, because no vendor SDK was started that would need teardown.
     */
    override fun destroy(): Completable = Completable.complete()

    override fun toDigitalKey(
        allatroKey: AllatroKey,
        keyManager: KeyManager,
        reservation: AllatroReservation
    ): DigitalKeyWithRx {
        // The reservation is not used here. The key manager is passed in so that each scan checks
        // the stored key again.
        return NoWalletDigitalKey(allatroKey, sdkWrapper, keyManager)
    }

    override fun isKeyAvailableLocally(
        keyId: String,
        reservation: AllatroReservation
    ): Single<Boolean> {
        // Availability is decided by the wrapper for a key built from keyId and the reservation
        // id, not by the key manager.
        return sdkWrapper.isThereKey(AllatroKey(keyId, reservation.id))
    }

    override fun syncKeyWithBackend(
        keyCreationInfo: AllatroKeyCreationInfo,
        reservation: AllatroReservation
    ): Single<Boolean> {
        // The reservation is not passed on, and the wrapper's Boolean is returned unchanged.
        return sdkWrapper.tryToDownloadAndSaveKey(keyCreationInfo)
    }
}
