/*
 * Implements the public key-creator API by passing each call to one of two internal clients. The
 * invitation-code and token requests go to dksClient with only the app install id. Key creation
 * and activation go to kcsBaseClient.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo

import io.reactivex.Completable
import io.reactivex.Single

internal class KeyCreatorApiClientImpl(
        private val kcsBaseClient: KcsBaseClient,
        private val dksClient: DksClient
) : KeyCreatorApiClient {

    override fun getAssaAbloyInvitationCode(appInstall: AllatroAppInstall): Single<String> {
        return dksClient.getAssaAbloyInvitationCode(appInstall.appInstallId)
    }

    override fun getDormakabaToken(appInstall: AllatroAppInstall): Single<String> =
            dksClient.getDormakabaToken(appInstall.appInstallId)

    override fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo> {
        return kcsBaseClient.createKey(reservationId, locationId, appInstall)
    }

    /**
     * Activation takes the AllatroKeyCreationInfo that createKey emits and sends back only its
     * reservationId and keyId.
     */
    override fun activateKey(key: AllatroKeyCreationInfo): Completable =
            kcsBaseClient.activateKey(reservationId = key.reservationId, keyId = key.keyId)

}
