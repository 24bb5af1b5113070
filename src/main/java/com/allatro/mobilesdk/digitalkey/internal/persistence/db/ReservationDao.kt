/*
 * Contract for stored reservation rows: insert, fetch by id with null when absent, delete one and
 * delete all.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

/**
 * Reservation rows cached for key creation.
 */
interface ReservationDao {
    fun insertAll(vararg reservations: ReservationEntity)
    fun getReservationById(reservationId: String): ReservationEntity?
    fun deleteById(reservationId: String)
    fun clear()
}
