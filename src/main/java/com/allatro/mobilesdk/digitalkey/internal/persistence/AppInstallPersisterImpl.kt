/*
 * Stores the app install as JSON under one SharedPreferences entry. The absence of that entry
 * stands for AbsentAppInstall. Setting AbsentAppInstall removes the entry, so a later
 * getAppInstall returns AbsentAppInstall again, and an AllatroAppInstall survives a round trip
 * through Gson.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.SharedPreferences
import com.google.gson.Gson
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.SdkInternalAppInstall

class AppInstallPersisterImpl(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) : AppInstallPersister {
    companion object {
        private const val PREFERENCE_KEY = "app_install_id"
    }

    override fun getAppInstall(): SdkInternalAppInstall =
        if (sharedPreferences.contains(PREFERENCE_KEY)) {
            // contains() was checked first, so the stored JSON is what gets read. The empty
            // default only fills the getString signature.
            gson.fromJson(
                sharedPreferences.getString(PREFERENCE_KEY, ""),
                AllatroAppInstall::class.java
            )
        } else {
            AbsentAppInstall
        }

    override fun setAppInstall(appInstall: SdkInternalAppInstall) {
        // The edit is built inside also and committed with apply(), which updates memory at once
        // and writes to disk in the background.
        sharedPreferences.edit().also { editor ->
            when (appInstall) {
                is AbsentAppInstall -> {
                    editor.remove(PREFERENCE_KEY)
                }

                is AllatroAppInstall -> {
                    editor.putString(PREFERENCE_KEY, gson.toJson(appInstall))
                }
            }
        }.apply()
    }
}
