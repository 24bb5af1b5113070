/*
 * Contract turning a vendor-specific key into a stream of unlock results while scanning.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Observable

internal interface NoWalletLockOpener<VendorKey> {
    fun startScanning(vendorKey: VendorKey, logger: Logger): Observable<UnlockResult>
}
