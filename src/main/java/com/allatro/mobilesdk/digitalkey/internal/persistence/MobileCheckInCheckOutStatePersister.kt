/*
 * Contract keeping one persisted state per reservation and operation type, so the check-in and
 * check-out states of a reservation stay apart; every method but clear takes that pair.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface MobileCheckInCheckOutStatePersister {
    fun getTaskState(reservationId: String, type: OperationType): Single<PersistedState>
    fun saveTaskState(reservationId: String, state: PersistedState, type: OperationType)
    fun observeTaskState(reservationId: String, type: OperationType): Observable<PersistedState>
    fun removeTaskState(reservationId: String, type: OperationType): Boolean
    fun clear(): Completable
}
