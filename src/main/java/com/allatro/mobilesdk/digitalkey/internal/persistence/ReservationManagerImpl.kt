/*
 * Serves reservations cache-first. On a hit in the local DAO, getReservation returns the stored
 * copy at once while a background refresh fetches it from KcsBaseClient and writes it back. On a
 * miss, it fetches from the server and stores the result before emitting it. Every server fetch
 * goes through reservationFromServerObservable, so each successful fetch updates the local table.
 * removeAllReservations empties that table only once it is subscribed.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationDao
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationEntity
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class ReservationManagerImpl(private val reservationDao: ReservationDao,
                                      private val kcsBaseClient: KcsBaseClient,
                                      private val logger: Logger,
                                      private val ioScheduler: Scheduler = Schedulers.io()): ReservationManager {

    private fun reservationFromServerObservable(reservationId: String): Single<AllatroReservation> {
        return kcsBaseClient.getReservation(reservationId)
                .doOnSuccess { reservation ->
                    reservationDao.insertAll(ReservationEntity(
                            reservationId = reservation.id,
                            locationId = reservation.locationId,
                            externalReservationId = reservation.externalReservationId,
                            lockType = reservation.lockType
                    ))
                }
    }

    private fun updateReservation(reservationId: String) {
        reservationFromServerObservable(reservationId)
                .subscribeOn(ioScheduler)
                .subscribe({
                    logger.info("Reservation '$reservationId' is saved/updated") },
                        {error -> logger.error("Error during save/update of reservation '$reservationId'", error) })
    }

    override fun getReservation(reservationId: String): Single<AllatroReservation> {
        // Wraps the possibly missing entity, since Rx streams can't emit null
        class Optional(val reservation: ReservationEntity?)

        // The DAO lookup runs on whichever thread subscribes, since no scheduler is applied here.
        return Single.fromCallable { Optional(reservationDao.getReservationById((reservationId))) }
                .flatMap { savedReservation ->
                    savedReservation.reservation?.let {
                        logger.info("We already have stored reservation '$reservationId'")
                        // The stored copy is returned immediately; the refresh updates storage for
                        // later calls, not this result.
                        updateReservation(reservationId)
                        return@flatMap Single.just(AllatroReservation(
                                it.reservationId,
                                it.externalReservationId,
                                it.locationId,
                                it.lockType ))
                    } ?: run {
                        logger.info("We don't have stored reservation '$reservationId' - get from server")
                        return@flatMap reservationFromServerObservable(reservationId)
                    }
                }
    }

    override fun removeAllReservations(): Completable {
        return Completable.fromAction { reservationDao.clear() }
    }
}
