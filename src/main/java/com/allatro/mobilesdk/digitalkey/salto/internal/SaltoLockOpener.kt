/*
 * Adapts the JustIN callback opener to the InfiniteLockOpener base. Each opening is a Single of
 * the lock's result code, and any code that arrives counts as a success. The retry rule repeats
 * only lock-not-found errors. The delay between attempts goes to the base class.
 */
package com.allatro.mobilesdk.digitalkey.salto.internal

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallback
import com.oblevex.justinmobile.sdk.ble.JustinBleOpener
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.MobileKey
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Opens Salto locks with the JustIN mobile library; a lock not found in time is retried twice.
 */
internal class SaltoLockOpener(
    private val context: Context,
    ioScheduler: Scheduler = Schedulers.io()
) : InfiniteLockOpener<MobileKey, Int>(NEXT_ATTEMPT_DELAY_SECONDS, ioScheduler) {

    /**
     * Each subscription creates a new JustinBleOpener and starts one opening; the callback
     * completes the Single.
     */
    override fun startOpening(vendorKey: MobileKey, logger: Logger): Single<Int> = Single.create { emitter ->
        JustinBleOpener(context).startLockOpening(vendorKey, object : IJustinBleResultCallback {
            override fun onSuccess(resultCode: Int) = emitter.onSuccess(resultCode)

            // tryOnError drops an error that comes after the Single is disposed instead of sending
            // it to the global handler; let turns its Boolean into Unit.
            override fun onFailure(exception: JustinException) = emitter.tryOnError(exception).let { }
        })
    }

    /**
     * Failures come as JustinException through onFailure, so every result code reaching here is
     * mapped to success.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: Int): UnlockResult = UnlockResult.UNLOCK_SUCCESS

    /**
     * Pairs each error with an attempt number from 1 to 3. For example, a 410 on attempt 1 or 2
     * emits the number. Any other error, or any error on attempt 3, is rethrown and ends the error
     * stream.
     */
    override fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any> =
        errors.zipWith(Flowable.range(1, MAX_ATTEMPTS)) { error, attempt ->
            if (error !is JustinException || error.errorCode != LOCK_NOT_FOUND || attempt == MAX_ATTEMPTS) throw error
            attempt
        }

    companion object {
        private const val NEXT_ATTEMPT_DELAY_SECONDS = 3L
        private const val MAX_ATTEMPTS = 3
        private const val LOCK_NOT_FOUND = 410
    }
}
