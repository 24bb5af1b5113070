/*
 * Contract for per-reservation key storage: presence as an Observable, lookup as a Maybe that can
 * complete empty, and save, status update and removals as Completables.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

internal interface KeyManager {
    fun hasKey(reservationId: String): Observable<Boolean>
    fun getKey(reservationId: String): Maybe<AllatroKey>
    fun updateKeyStatus(reservationId: String): Completable
    fun saveKey(key: AllatroKey): Completable
    fun removeKey(reservationId: String): Completable
    fun removeAllKeys(): Completable
}
