package com.allatro.mobilesdk.digitalkey.internal.api.clients

import io.reactivex.Single

/**
 * Digital key service: vendor registration of an app install.
 */
interface DksClient {
    /**
     * Each takes the app install id and answers with one string: an invitation code or a token.
     */
    fun getAssaAbloyInvitationCode(appInstallId: String): Single<String>
    fun getDormakabaToken(appInstallId: String): Single<String>
}
