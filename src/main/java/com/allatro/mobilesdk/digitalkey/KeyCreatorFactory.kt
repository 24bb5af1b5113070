package com.allatro.mobilesdk.digitalkey

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore

/**
 * Handed to the SDK at build time, one per lock vendor the host supports; the SDK asks the factory
 * of a reservation's lock type for its key creator.
 */
abstract class KeyCreatorFactory {
    internal abstract val lockType: AllatroLockType

    /**
     * AssaAbloyKeyCreatorFactory passes the application context from this to its SDK wrappers.
     */
    internal abstract fun create(context: Context, keystore: Keystore, logger: Logger): KeyCreator
}
