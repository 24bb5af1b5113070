/*
 * Runs a vendor lock SDK through a fixed lifecycle: initialize starts the SDK if it is not
 * running, registers it with the backend when needed, then runs postRegistration. Subclasses
 * supply the vendor steps and state checks. LockSdkDestroyPersister keeps a destroying/destroyed
 * mark that links destroy and initialize. If a destroy stops partway, the next initialize sees the
 * mark, tears the SDK down and registers again.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import io.reactivex.Completable

internal abstract class BaseVendorSdkInitializer(
    val logger: Logger,
    private val lockSdkDestroyPersister: LockSdkDestroyPersister
) : VendorSdkInitializer {

    override fun initialize(
        apiClient: KeyCreatorApiClient,
        appInstall: AllatroAppInstall
    ): Completable =
        initializeSdkIfNeeded()
            .andThen(registerToBackendIfNeeded(apiClient, appInstall))
            .andThen(postRegistration())

    override fun destroy(): Completable {
        // The work is deferred, so the state checks and the persisted mark happen when the
        // Completable is subscribed, not when destroy is called.
        return Completable.defer {
            logger.info("$lockType: SDK destroying is started")

            // The mark is set before any teardown. If the destroy stops before markAsDestroyed,
            // the flag stays set and shouldBeDestroyed reports it later.
            lockSdkDestroyPersister.markAsDestroying()

            // An SDK that was never started is left alone, and the destroying mark is not cleared
            // here.
            if (!isSdkStarted()) {
                logger.info("$lockType: SDK is not started")
                Completable.complete()
            } else if (!isRegisteredToBackend()) {
                logger.info("$lockType: SDK is not registered")
                lockSdkDestroyPersister.markAsDestroyed()
            } else {
                // The destroyed mark is written only after performDestroy completes. If
                // performDestroy errors, the destroying mark remains.
                performDestroy()
                    .andThen(lockSdkDestroyPersister.markAsDestroyed())
            }
        }
    }

    /**
     * Initializes SDK
     */
    private fun initializeSdkIfNeeded(): Completable {
        return if (isSdkStarted()) {
            logger.info("$lockType: SDK is already initialized")
            Completable.complete()
        } else {
            logger.info("$lockType: Start SDK initializing")
            startSdk()
        }
    }

    /**
     * Registers SDK on backend if it is not registered yet. If a previous destroy
     * was not finished, destroys SDK first and registers it again
     *
     * @param apiClient client used for registration
     * @param appInstall app install info used for registration
     */
    private fun registerToBackendIfNeeded(
        apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall
    ): Completable {
        // The checks are deferred to subscription time, so they run after startSdk in initialize
        // has completed.
        return Completable.defer {
            if (!isRegisteredToBackend()) {
                // An unregistered SDK has nothing to tear down, so any stale destroying mark is
                // cleared before registering.
                lockSdkDestroyPersister.markAsDestroyed()
                    .andThen(performRegistration(apiClient, appInstall))
            } else if (lockSdkDestroyPersister.shouldBeDestroyed()) {
                logger.info("$lockType: SDK is not destroyed")
                performDestroy()
                    .andThen(lockSdkDestroyPersister.markAsDestroyed())
                    .andThen(performRegistration(apiClient, appInstall))
            } else {
                logger.info("$lockType: SDK is already registered on backend")
                Completable.complete()
            }
        }
    }

    abstract fun startSdk(): Completable
    abstract fun isSdkStarted(): Boolean
    abstract fun performRegistration(
        apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall
    ): Completable

    abstract fun performDestroy(): Completable
    abstract fun postRegistration(): Completable
    abstract fun isRegisteredToBackend(): Boolean

    abstract val lockType: AllatroLockType
}
