/*
 * Groups the backend calls key creators use. Each vendor call turns an app install into a string
 * credential, and createKey returns creation info for a reservation and location. activateKey
 * takes that info back and returns a Completable.
 */
package com.allatro.mobilesdk.digitalkey

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The backend calls a key creator needs.
 */
internal interface KeyCreatorApiClient {
    fun getAssaAbloyInvitationCode(appInstall: AllatroAppInstall): Single<String>
    fun getDormakabaToken(appInstall: AllatroAppInstall): Single<String>
    fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo>
    fun activateKey(key: AllatroKeyCreationInfo): Completable
}
