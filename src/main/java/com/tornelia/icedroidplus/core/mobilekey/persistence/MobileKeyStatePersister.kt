/*
 * Keeps one flag, whether the offline-mode onboarding prompt was shown, in its own preferences
 * file; it reads false until set, and writes asynchronously with apply().
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence

import android.content.Context

/**
 * The mobile key's own state on the device.
 */
class MobileKeyStatePersister(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mobile_key_state", Context.MODE_PRIVATE)

    var onboardingIsShownForOfflineMode: Boolean
        get() = prefs.getBoolean("onboarding_offline_mode", false)
        set(value) = prefs.edit().putBoolean("onboarding_offline_mode", value).apply()
}
