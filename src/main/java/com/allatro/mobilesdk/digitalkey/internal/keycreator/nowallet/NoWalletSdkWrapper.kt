/*
 * Contract a no-wallet key creator uses against a vendor: check whether a key is stored, download
 * and save its material, and scan with it to unlock.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import io.reactivex.Observable
import io.reactivex.Single

internal interface NoWalletSdkWrapper {
    fun isThereKey(allatroKey: AllatroKey): Single<Boolean>
    fun tryToDownloadAndSaveKey(keyCreationInfo: AllatroKeyCreationInfo): Single<Boolean>
    fun startScanning(allatroKey: AllatroKey): Observable<UnlockResult>
}
