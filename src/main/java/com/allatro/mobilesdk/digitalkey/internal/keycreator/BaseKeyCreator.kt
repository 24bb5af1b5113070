/*
 * Gets a digital key for a reservation: it first waits for a shared vendor SDK initialization,
 * then reuses the stored key if the vendor SDK confirms it is present locally, and otherwise asks
 * the backend to create one. A new key is polled through syncKeyWithBackend until it reports
 * ready, then activated, saved through KeyManager and returned. Subclasses supply the lock type,
 * the local check, the backend sync and the conversion to DigitalKeyWithRx. The apiClient and
 * appInstall fields are set just before the shared initializer is subscribed, because its deferred
 * body reads them.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.api.models.toAllatroKey
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

/**
 * Base [KeyCreator] implementation. Checks if a key is already presented locally, otherwise it
 * generates a new one and polls the backend until it is available.
 */
internal abstract class BaseKeyCreator<T : VendorSdkInitializer>(
        val sdkInitializer: T,
        val logger: Logger,
        private val timerScheduler: Scheduler = Schedulers.computation()
) : KeyCreator {

    /**
     * Twelve attempts with a five-second delay between them give at most eleven waits, so polling
     * gives up after about 55 seconds plus request time.
     */
    companion object {
        private const val KEY_POLLING_MAX_ATTEMPTS = 12L
        private const val KEY_POLLING_DELAY = 5L
    }

    /**
     * These are read only when the shared initializer is subscribed, so the values assigned last
     * before that subscription are the ones used.
     */
    private lateinit var apiClient: KeyCreatorApiClient
    private lateinit var appInstall: AllatroAppInstall

    override fun createKey(
            reservation: AllatroReservation,
            apiClient: KeyCreatorApiClient,
            appInstall: AllatroAppInstall,
            keyManager: KeyManager,
            logger: Logger
    ): Single<DigitalKeyWithRx> {
        // This uses the logger parameter, which shadows the class property used by the other
        // methods.
        logger.info("$lockType: Key creator started key creation for reservationId: ${reservation.id}")
        // Initialization must complete before the saved key is looked up; an empty result from
        // getSavedKey switches to generating a new key.
        return getInitializer(apiClient, appInstall)
                .andThen(getSavedKey(reservation, keyManager))
                .switchIfEmpty(Single.defer {
                    // Inside Single.defer, so prepareKeyGeneration and the backend createKey call
                    // run only when no usable saved key was found.
                    prepareKeyGeneration(reservation)
                            .andThen(generateKey(reservation, apiClient, appInstall, keyManager))
                })
                .map { toDigitalKey(it, keyManager, reservation) }
    }

    // Shared so that concurrent key creations wait on a single vendor SDK initialization.
    private val initializerCompletable: Completable =
        Completable.defer { sdkInitializer.initialize(apiClient, appInstall) }
                .toObservable<Any>()
                .share()
                .ignoreElements()

    /**
     * After a shared initialization completes, a later subscription runs initialize again.
     */
    private fun getInitializer(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable {
        this.apiClient = apiClient
        this.appInstall = appInstall
        return initializerCompletable
    }

    /**
     * Implement this method for actions before key generation.
     * Default implementation is just a blank completable.
     */
    open fun prepareKeyGeneration(reservation: AllatroReservation): Completable = Completable.complete()

    /**
     * Get key from local database and check it on vendor SDK if it is available locally.
     */
    private fun getSavedKey(reservation: AllatroReservation, keyManager: KeyManager): Maybe<AllatroKey> =
            keyManager.getKey(reservation.id)
                    .flatMap { savedKey ->
                        isKeyAvailableLocally(savedKey.keyId, reservation)
                                .filter { keyAvailable -> keyAvailable }
                                .map { savedKey }
                    }

    /**
     * Generates a new key on kcs.
     */
    private fun generateKey(
            reservation: AllatroReservation,
            apiClient: KeyCreatorApiClient,
            appInstall: AllatroAppInstall,
            keyManager: KeyManager
    ): Single<AllatroKey> = apiClient.createKey(reservation.id, reservation.locationId, appInstall)
            .doOnSubscribe {
                // Logged on subscription, i.e. when the backend createKey request actually starts.
                logger.info("$lockType: Try to generate new key for reservationId: ${reservation.id}")
            }
            .flatMap { creationInfo ->
                val key = creationInfo.toAllatroKey()
                // The key is derived from the creation info first; if polling errors, it is
                // neither activated nor saved.
                pollKey(creationInfo, reservation)
                        .flatMapCompletable {
                            // Activation runs only after polling has emitted true.
                            apiClient.activateKey(creationInfo)
                        }
                        .doOnComplete {
                            // After activation the key is saved, and the same key object is
                            // returned.
                            logger.info("$lockType: Key activated for reservationId: ${reservation.id}")
                        }
                        .andThen(keyManager.saveKey(key))
                        .toSingle { key }
            }

    /**
     * Starts polling of key to check if it is generated.
     */
    protected fun pollKey(allatroKey: AllatroKeyCreationInfo, reservation: AllatroReservation): Single<Boolean> {
        // Logged when pollKey is called, which here happens once the creation info has arrived.
        logger.info("$lockType: Start keys list polling")
        // After each completion the sync Single is subscribed again following the delay; for
        // example false, false, true succeeds on the third attempt after 10 seconds of delay. An
        // error from the sync ends polling at once.
        return syncKeyWithBackend(allatroKey, reservation)
                .repeatWhen { it.delay(KEY_POLLING_DELAY, TimeUnit.SECONDS, timerScheduler) }
                .take(KEY_POLLING_MAX_ATTEMPTS)
                .filter { it }
                .firstOrError()
                .doOnSuccess {
                    logger.info("$lockType: Got a key for reservationId: ${reservation.id}")
                }
                .doOnError {
                    // firstOrError raises NoSuchElementException when all twelve attempts returned
                    // false.
                    if (it is NoSuchElementException) {
                        logger.error("$lockType: Polling of key was finished unsuccessfully - key list is empty")
                    } else {
                        logger.error("$lockType: Error during key polling", it)
                    }
                }
    }

    /**
     * Used as the prefix of every log message from this class.
     */
    abstract val lockType: AllatroLockType

    /**
     * Applied to the key in both cases, whether it was reused from storage or newly generated.
     */
    abstract fun toDigitalKey(allatroKey: AllatroKey, keyManager: KeyManager,
                              reservation: AllatroReservation): DigitalKeyWithRx

    /**
     * Returning false makes the stored key be ignored, so a new key is generated.
     */
    abstract fun isKeyAvailableLocally(keyId: String, reservation: AllatroReservation): Single<Boolean>

    /**
     * Should emit true once the backend key is ready; pollKey subscribes to the returned Single up
     * to twelve times.
     */
    abstract fun syncKeyWithBackend(keyCreationInfo: AllatroKeyCreationInfo, reservation: AllatroReservation): Single<Boolean>
}
