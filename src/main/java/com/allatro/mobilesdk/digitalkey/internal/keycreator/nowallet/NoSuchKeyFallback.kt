/*
 * Turns a missing-key error (NoSuchElementException) into a single UNLOCK_FAIL_KEY_REVOKED result.
 * Any other error is rethrown, so it still reaches the subscriber.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.NoSuchElementException

internal object NoSuchKeyFallback : Function<Throwable, ObservableSource<out UnlockResult>> {

    override fun apply(error: Throwable): ObservableSource<out UnlockResult> {
        if (error is NoSuchElementException) {
            return Observable.just(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)
        } else {
            throw error
        }
    }
}
