/*
 * Contract for loading one reservation by id as a Single and clearing every stored reservation.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import io.reactivex.Completable
import io.reactivex.Single

internal interface ReservationManager {
    fun getReservation(reservationId: String): Single<AllatroReservation>
    fun removeAllReservations(): Completable
}
