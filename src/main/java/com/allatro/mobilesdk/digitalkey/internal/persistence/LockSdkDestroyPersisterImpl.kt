/*
 * Keeps a per-lock-type flag in the default shared preferences that marks a destroy in progress:
 * markAsDestroying sets it, shouldBeDestroyed reports whether it is present, and markAsDestroyed
 * clears it once its Completable runs.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import io.reactivex.Completable

internal class LockSdkDestroyPersisterImpl(context: Context,
                                           lockType: AllatroLockType) : LockSdkDestroyPersister {

    /**
     * Each lock type gets its own flag, for example a type named FOO uses
     * "com.allatro.destroy.key.foo".
     */
    private val key = "com.allatro.destroy.key.${lockType.name.lowercase()}"

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun markAsDestroying() {
        // The stored value is just the key itself, since only the key's presence is ever checked.
        sharedPreferences.edit()
                .putString(key, key)
                .apply()
    }

    override fun markAsDestroyed(): Completable =
            Completable.fromAction {
                sharedPreferences.edit()
                        .remove(key)
                        .apply()
            }

    override fun shouldBeDestroyed(): Boolean = sharedPreferences.contains(key)
}
