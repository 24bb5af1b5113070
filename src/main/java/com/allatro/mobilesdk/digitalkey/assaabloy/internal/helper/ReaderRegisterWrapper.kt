package com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

/**
 * Registers a listener for the reader connections of the Mobile Keys SDK while scanning runs.
 */
internal class ReaderRegisterWrapper {
    /**
     * Kept so that unregister removes the same instance from the SDK's controller.
     */
    private var listener: ReaderConnectionListener? = null

    fun register(context: Context, listener: ReaderConnectionListener) {
        this.listener = listener
        MobileKeysApi.getInstance().readerConnectionController.addReaderConnectionListener(listener)
    }

    /**
     * Removes only the listener passed to the last register. A second unregister, or one before
     * any register, does nothing.
     */
    fun unregister() {
        listener?.let { MobileKeysApi.getInstance().readerConnectionController.removeReaderConnectionListener(it) }
        listener = null
    }
}
