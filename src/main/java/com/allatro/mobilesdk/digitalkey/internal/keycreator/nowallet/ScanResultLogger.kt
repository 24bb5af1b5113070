/*
 * Logs each unlock result from the scan stream as SUCCESS, FAIL or REVOKED. Any other result value
 * is passed over without logging.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.functions.Consumer

internal class ScanResultLogger(
    private val logger: Logger
) : Consumer<UnlockResult> {

    override fun accept(result: UnlockResult) {
        when (result) {
            UnlockResult.UNLOCK_SUCCESS -> logger.info("Digital key scanning result: [SUCCESS]")
            UnlockResult.UNLOCK_FAIL -> logger.info("Digital key scanning result: [FAIL]")
            UnlockResult.UNLOCK_FAIL_KEY_REVOKED -> logger.info("Digital key scanning result: [REVOKED]")
            else -> {
            }
        }
    }
}
