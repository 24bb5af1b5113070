package com.allatro.logging.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * The when is exhaustive over AllatroLockType, so adding a lock type fails compilation here until it
 * gets a label.
 */
internal fun Logger.withLockType(lockType: AllatroLockType): Logger {
    val lockTypeString = when (lockType) {
        AllatroLockType.ASSA_ABLOY -> "AssaAbloy"
        AllatroLockType.DORMAKABA -> "Dormakaba"
        AllatroLockType.SALTO -> "Salto"
        AllatroLockType.IXVOBEX -> "Ixvobex"
        AllatroLockType.KILT -> "KILT"
        AllatroLockType.MIWA -> "MIWA"
    }
    // Adds "lock_type" to the context, e.g. SALTO gives lock_type=Salto.
    return extendContext(mapOf("lock_type" to lockTypeString))
}
