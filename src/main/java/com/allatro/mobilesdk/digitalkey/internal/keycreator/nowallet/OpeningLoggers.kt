/*
 * Rx Consumer callbacks that write each stage of an opening attempt, from the raw vendor result to
 * retry decisions, to the logger.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.functions.Consumer

/** Logs the vendor's raw opening result. */
internal class OpeningResultLogger<T>(private val logger: Logger) : Consumer<T> {
    /**
     * The result is rendered with its toString; a null result logs as null.
     */
    override fun accept(result: T) = logger.info("Vendor opening result: $result")
}

/** Logs the opening result once mapped to an UnlockResult. */
internal class MappedResultLogger(private val logger: Logger) : Consumer<UnlockResult> {
    override fun accept(result: UnlockResult) = logger.info("Mapped opening result: $result")
}

/** Logs the result of an opening attempt after retries and fallback. */
internal class UnlockResultLogger(private val logger: Logger) : Consumer<UnlockResult> {
    override fun accept(result: UnlockResult) = logger.info("Opening attempt result: $result")
}

/**
 * Logs at error level with the throwable passed along to the logger.
 */
internal class ScanErrorLogger(private val logger: Logger) : Consumer<Throwable> {
    override fun accept(error: Throwable) = logger.error("Digital key scanning failed", error)
}

/**
 * Takes the logger from the RetryHandler rather than holding its own; the emitted signal is
 * ignored, so any value type fits.
 */
internal class RetrySuccessLogger(private val handler: RetryHandler) : Consumer<Any> {
    override fun accept(signal: Any) = handler.logger.info("Retrying the opening attempt")
}

/**
 * Also reaches the logger through the RetryHandler, passing the error along.
 */
internal class RetryErrorLogger(private val handler: RetryHandler) : Consumer<Throwable> {
    override fun accept(error: Throwable) = handler.logger.error("No more opening retries", error)
}
