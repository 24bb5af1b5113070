package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import io.reactivex.Flowable

/**
 * Key rows, one per reservation (implemented by the checked-in KeyDao_Impl).
 */
interface KeyDao {
    fun insertAll(vararg keys: KeyEntity)
    fun delete(vararg keys: KeyEntity)
    /**
     * reservationId is the table's primary key, so this removes at most one row.
     */
    fun deleteByReservationId(reservationId: String)
    fun clear()
    fun findByReservationId(reservationId: String): KeyEntity?
    fun hasEntityForReservationId(reservationId: String): Flowable<Boolean>
}
