package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Implementation for vendors which doesn't support key storage
 *
 * Keeps trying to open the door: failed attempts are retried via [retryFunction],
 * and opening is repeated after [delayForNextOpeningAttempt] seconds
 *
 * @param <VendorKey>           vendor key that required for SDK opening door operation
 * @param <VendorOpeningResult> vendor opening door result model
 */
internal abstract class InfiniteLockOpener<VendorKey, VendorOpeningResult>(
    private val delayForNextOpeningAttempt: Long,
    private val ioScheduler: Scheduler
) : NoWalletLockOpener<VendorKey> {

    override fun startScanning(
        vendorKey: VendorKey,
        logger: Logger
    ): Observable<UnlockResult> {
        logger.info("Key was found. Trying to open door")
        val fallbackOnError = UnlockResult.UNLOCK_FAIL

        // Errors from the attempt go to retryFunction first; once it gives up, the failure becomes
        // UNLOCK_FAIL, so this stream does not end with an error from opening.
        val opening = startOpening(vendorKey, logger)
            .observeOn(ioScheduler)
            .doOnSuccess(OpeningResultLogger(logger))
            .map(::mapUnlockResultFunc)
            .doOnSuccess(MappedResultLogger(logger))
            .retryWhen(RetryHandler(this, logger))
            .onErrorResumeNext(Single.just(fallbackOnError))
            .doOnSuccess(UnlockResultLogger(logger))
            .repeatWhen { it.delay(delayForNextOpeningAttempt, TimeUnit.SECONDS) }

        // Never completes by itself; the caller must dispose to stop scanning.
        return opening.toObservable()
            .doOnNext(ScanResultLogger(logger))
            .doOnError(ScanErrorLogger(logger))
    }

    abstract fun startOpening(
        vendorKey: VendorKey,
        logger: Logger
    ): Single<VendorOpeningResult>

    abstract fun mapUnlockResultFunc(vendorOpeningResult: VendorOpeningResult): UnlockResult

    /**
     * Emitting an item retries the attempt; terminating ends retries, leading to the UNLOCK_FAIL
     * fallback.
     */
    abstract fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any>
}
