/*
 * Stores task progress as PersistedState values in RxSharedPreferences, with one entry per
 * reservation id and operation type. Each key's Preference is created lazily by saveTaskState or
 * observeTaskState and cached in keyToPreferenceMap. getTaskState, removeTaskState and clear see
 * only the keys cached by this instance. A key that has not yet been saved or observed here reads
 * as NotStarted, and clear skips it.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

internal class MobileCheckInCheckOutStatePersisterImpl(
    private val rxPreferences: RxSharedPreferences,
    private val converter: GsonPreferenceConverter<PersistedState>
) : MobileCheckInCheckOutStatePersister {

    /* This map is to keep the track of the preferences that have been created in this session via cache,
    * so that every persist operation for the given combination of reservation id and operation type
    * is persisted in the same place */
    private val keyToPreferenceMap = mutableMapOf<String, Preference<PersistedState>>()
    override fun getTaskState(reservationId: String, type: OperationType): Single<PersistedState> {
        return Single.fromCallable {
            keyToPreferenceMap[asMapKey(reservationId, type)]?.get() ?: PersistedState.NotStarted
        }
    }

    override fun saveTaskState(reservationId: String, state: PersistedState, type: OperationType) {
        val key = asMapKey(reservationId, type)
        val preference =
            keyToPreferenceMap[key] ?: rxPreferences.getObject(key, state, converter)
        keyToPreferenceMap[key] = preference
        return preference.set(state)
    }

    override fun observeTaskState(reservationId: String, type: OperationType): Observable<PersistedState> {
        val key = asMapKey(reservationId, type)
        val preference = keyToPreferenceMap[key] ?: rxPreferences
                .getObject(key, PersistedState.NotStarted as PersistedState, converter).also {
                    keyToPreferenceMap[key] = it
        }
        // Consecutive equal states are dropped, so saving the same state twice in a row emits only
        // once.
        return preference.asObservable().distinctUntilChanged()
    }

    override fun removeTaskState(reservationId: String, type: OperationType): Boolean {
        val key = asMapKey(reservationId, type)
        val persistedState = keyToPreferenceMap[key]?.get()
        // Only finished tasks (Completed or Error) are deleted and return true. A Started,
        // NotStarted or uncached key returns false and stays as it is.
        if (persistedState == PersistedState.Completed || persistedState == PersistedState.Error) {
            keyToPreferenceMap.remove(key)?.delete()
            return true
        }

        return false
    }

    override fun clear(): Completable {
        return Completable.fromAction {
            keyToPreferenceMap.values.forEach {
                it.delete()
            }

            keyToPreferenceMap.clear()
        }
    }

    /**
     * For example, reservation id "abc" becomes "abc," followed by the operation type's toString.
     */
    private fun asMapKey(reservationId: String, operationType: OperationType) =
            "$reservationId,$operationType"
}
