/*
 * Fetches per-vendor lock credentials for an app install from the digital key service. Each method
 * wraps the blocking service call with safeSingleFromRunnable, keeps only the invitation code or
 * token field, then applies handleOutdatedToken with the credentials provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.dks.DigitalKeyService
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider

import io.reactivex.Single

internal class DksClientImpl(
    private val digitalKeyService: DigitalKeyService,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger
) : DksClient {

    override fun getAssaAbloyInvitationCode(appInstallId: String): Single<String> {
        return safeSingleFromRunnable(logger) { digitalKeyService.registerAssaAbloyEndpoint(appInstallId) }
            .map { it.assaAbloyInvitationCode }
            .handleOutdatedToken(logger, credentialsProvider)
    }

    override fun getDormakabaToken(appInstallId: String): Single<String> {
        return safeSingleFromRunnable(logger) { digitalKeyService.registerDormakabaEndpoint(appInstallId) }
            .map { it.dormakabaToken }
            .handleOutdatedToken(logger, credentialsProvider)
    }
}
