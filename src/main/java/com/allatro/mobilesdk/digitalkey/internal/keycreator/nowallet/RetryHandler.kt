/*
 * Adapts the opener's retryFunction for retryWhen by passing it the error stream and logger. Each
 * retry signal and any terminal error is logged through loggers given this handler.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

internal class RetryHandler(
    private val opener: InfiniteLockOpener<*, *>,
    internal val logger: Logger
) : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        return opener.retryFunction(errors, logger)
            .doOnNext(RetrySuccessLogger(this))
            .doOnError(RetryErrorLogger(this))
    }

}
