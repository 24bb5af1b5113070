/*
 * Lists the lock types the SDK can tell apart when picking key handling.
 */
package com.allatro.mobilesdk.digitalkey.internal

enum class AllatroLockType {
    ASSA_ABLOY,
    DORMAKABA,
    SALTO,
    IXVOBEX,
    KILT,
    MIWA
}
