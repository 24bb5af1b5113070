package com.allatro.mobilesdk.digitalkey.api

/**
 * NONE means no key is expected, while UNSUPPORTED means a key exists of a kind not handled. KILT
 * exists as a lock type but has no matching entry here.
 */
enum class AllatroReservationKeyType {
    /** key type which user does not expect  */
    NONE,

    /** key type which iDKS does not support  */
    UNSUPPORTED,

    /** key type which user expects - [com.allatro.mobilesdk.digitalkey.internal.AllatroLockType.ASSA_ABLOY] */
    ASSA_ABLOY,

    /** key type which user expects - [com.allatro.mobilesdk.digitalkey.internal.AllatroLockType.DORMAKABA] */
    DORMAKABA,

    /** key type which user expects - [com.allatro.mobilesdk.digitalkey.internal.AllatroLockType.SALTO] */
    SALTO,

    /** key type which user expects - [com.allatro.mobilesdk.digitalkey.internal.AllatroLockType.IXVOBEX] */
    IXVOBEX,

    /** key type which user expects - [com.allatro.mobilesdk.digitalkey.internal.AllatroLockType.MIWA] */
    MIWA
}
