package com.allatro.mobilesdk.digitalkey.listeners

import com.allatro.mobilesdk.digitalkey.UnlockResult

/**
 * A digital key whose door-opening results come through a listener.
 */
interface DigitalKeyWithListeners {
    fun startScanning(listener: LockScanningListener)

    fun stopScanning()

    /**
     * A fun interface, so a lambda taking the UnlockResult can be passed straight to
     * startScanning.
     */
    fun interface LockScanningListener {
        fun onUnlockResultReceived(result: UnlockResult)
    }
}
