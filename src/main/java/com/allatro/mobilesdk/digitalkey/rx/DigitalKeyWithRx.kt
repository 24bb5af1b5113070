package com.allatro.mobilesdk.digitalkey.rx

import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Observable

/**
 * A digital key; scanning emits the result of every door-opening attempt.
 */
interface DigitalKeyWithRx {
    val keyId: String

    /**
     * An Observable, so each of several door-opening attempts can emit its own UnlockResult.
     */
    fun startScanning(): Observable<UnlockResult>
}
