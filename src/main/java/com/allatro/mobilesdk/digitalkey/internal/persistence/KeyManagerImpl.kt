/*
 * Tracks the key saved for each reservation in the key table, while the key material itself sits
 * in the keystore. updateKeyStatus asks the server for the reservation's active key ids and calls
 * removeKey when the saved key is no longer listed. removeKey clears the keystore material, the
 * key row and the reservation row together.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.android.logger.Logger
import com.allatro.android.logger.LoggerWrapper
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.getKeystoreId
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.KeyDao
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.KeyEntity
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationDao
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class KeyManagerImpl(
    private val keyDao: KeyDao,
    private val reservationDao: ReservationDao,
    private val keystore: Keystore,
    private val kcsBaseClient: KcsBaseClient,
    private val appInstallPersister: AppInstallPersister,
    internal val logger: Logger,
    internal val ioScheduler: Scheduler = Schedulers.io()
) : KeyManager {

    override fun hasKey(reservationId: String): Observable<Boolean> {
        return keyDao.hasEntityForReservationId(reservationId)
            .toObservable()
    }

    override fun getKey(reservationId: String): Maybe<AllatroKey> =
        Maybe.create<AllatroKey> { emitter ->
            logger.info("Try to get saved key")
            // If a row is found the Maybe succeeds with its key, otherwise it completes empty.
            keyDao.findByReservationId(reservationId)
                ?.let { AllatroKey(it.keyId, it.reservationId) }
                ?.let {
                    logger.info("There is a saved key ID")
                    emitter.onSuccess(it)
                } ?: run {
                logger.info("There is no saved key ID")
                emitter.onComplete()
            }
        }.doOnSuccess {
            LoggerWrapper.withReservationId(logger, it.reservationId)
                .info("Saved key '${it.keyId}' is loaded")
        }

    override fun updateKeyStatus(reservationId: String): Completable {
        LoggerWrapper.withReservationId(logger, reservationId).info("Ask update key status")
        // The lookup runs as soon as updateKeyStatus is called, not on subscribe. With no row, the
        // result is an already completed Completable and no server call is made.
        return keyDao.findByReservationId(reservationId)?.let { keyEntity ->
            Single.fromCallable { appInstallPersister.getAppInstall() as AllatroAppInstall }
                .flatMap { appInstall ->
                    kcsBaseClient.getActiveKeyIds(
                        reservationId = reservationId,
                        appInstall = appInstall
                    )
                }.doOnSubscribe {
                    // Logged only once the chain is subscribed, just before the app install is
                    // read and the server is asked.
                    logger.info("Try to update key '$keyEntity'")
                }.map { activeKeyIds ->
                    activeKeyIds.contains(keyEntity.keyId)
                }.flatMapCompletable { keyStillExist ->
                    if (keyStillExist) {
                        // The saved key id is still among the active ids, so nothing changes.
                        Completable.complete()
                    } else {
                        logger.info("Key '$keyEntity' is removed")
                        removeKey(reservationId)
                    }
                }
        } ?: Completable.complete()
    }

    override fun saveKey(key: AllatroKey): Completable =
        Completable.fromCallable {
            keyDao.insertAll(
                KeyEntity(keyId = key.keyId, reservationId = key.reservationId)
            )
        }

    override fun removeKey(reservationId: String): Completable =
        Completable.fromCallable {
            // The keystore id comes from the row, so the material is removed before the row is
            // deleted. Reversing the order would leave the material behind.
            keyDao.findByReservationId(reservationId)?.let {
                keystore.remove(AllatroKey(it.keyId, it.reservationId).getKeystoreId())
            }
            keyDao.deleteByReservationId(reservationId)
            reservationDao.deleteById(reservationId)
        }

    /**
     * Clears only the key table. Keystore material and reservation rows are not touched here.
     */
    override fun removeAllKeys(): Completable = Completable.fromAction { keyDao.clear() }
}
