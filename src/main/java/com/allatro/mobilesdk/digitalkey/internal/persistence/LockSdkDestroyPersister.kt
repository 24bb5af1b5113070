/*
 * Tracks lock SDK teardown: started, finished, and whether still due.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import io.reactivex.Completable

internal interface LockSdkDestroyPersister {
    fun markAsDestroying()
    fun markAsDestroyed(): Completable
    fun shouldBeDestroyed(): Boolean
}
