package com.allatro.mobilesdk.digitalkey

/**
 * Outcome of one door-opening attempt.
 */
enum class UnlockResult {
    UNLOCK_SUCCESS,
    UNLOCK_FAIL,
    /**
     * AssaAbloyKeyCreator emits this whenever its scanning stream fails.
     */
    UNLOCK_FAIL_KEY_REVOKED
}
