/*
 * Builds the Rx SDK entry point in two stages. First it finds an app install: it reuses the one
 * held by the persister, or else creates one on the server for the logged-in user and stores it.
 * Then it builds the DI component with a logger tagged by that install's ids. Nothing runs until
 * the returned Single is subscribed.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.android.logger.Logger
import com.allatro.android.logger.withAppInstallId
import com.allatro.android.logger.withUserId
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkComponent
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkModule
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.Single

internal class SdkBuilderImpl(
    private val sdkComponentBuilder: AllatroSdkComponent.Builder,
    internal val appInstallPersister: AppInstallPersister,
    internal val kcsBaseClient: KcsBaseClient,
    internal val logger: Logger
) : AllatroMobileSdkWithRx.Companion.SdkBuilder {

    /**
     * fcmToken and applicationId are used only in the creation branch, so a persisted install is
     * returned unchanged even if these values differ.
     */
    private fun getOrCreateAppInstall(
        fcmToken: String,
        applicationId: String
    ): Single<AllatroAppInstall> {
        // fromCallable defers the read until subscription, so each subscription sees whatever the
        // persister holds at that moment.
        return Single.fromCallable {
            appInstallPersister.appInstall
        }.flatMap<AllatroAppInstall> { appInstall ->
            when (appInstall) {
                is AllatroAppInstall -> {
                    logger.info("We have a persisted app install: $appInstall")

                    return@flatMap Single.just(appInstall)
                }
                // The install is persisted only after creation succeeds, so a failed attempt
                // stores nothing and the next build tries creation again.
                AbsentAppInstall -> {
                    logger.info("We don't have a persisted app install - start creation")

                    // Creation makes two server calls in order: the user's userId feeds
                    // createAppInstall. An error in either call ends the Single and skips the
                    // logging and persisting steps after it.
                    return@flatMap kcsBaseClient.getCurrentLoggedInUser()
                        .doOnSuccess { user -> logger.info("Current logged in user: $user") }
                        .flatMap { user ->
                            kcsBaseClient.createAppInstall(
                                user.userId,
                                fcmToken,
                                applicationId
                            )
                        }
                        .doOnSuccess { newAppInstall -> logger.info("New app install created: $newAppInstall") }
                        .doOnSuccess { newAppInstall -> appInstallPersister.appInstall = newAppInstall }
                }
            }
        }
    }

    /**
     * Each call builds a new component, passing keyCreatorFabrics and the tagged logger in a fresh
     * AllatroSdkModule.
     */
    override fun buildSdk(
        fcmToken: String,
        applicationId: String,
        keyCreatorFabrics: List<KeyCreatorFactory>
    ): Single<AllatroMobileSdkWithRx> {
        // The component is built only after the install is known, because the module's logger is
        // tagged with its appInstallId and userId.
        return getOrCreateAppInstall(fcmToken, applicationId)
            .map { appInstall ->
                val sdkLogger =
                    logger.withAppInstallId(appInstall.appInstallId)
                        .withUserId(appInstall.userId)

                return@map sdkComponentBuilder
                    .allatroSdkModule(
                        AllatroSdkModule(
                            keyCreatorFabrics,
                            sdkLogger
                        )
                    ).build().allatroMobileSdkWithRx()
            }
            .doOnSuccess {
                // Success and failure are logged on the untagged base logger; errors from install
                // lookup or creation also reach the doOnError below.
                logger.info("SDK successfully created")
            }
            .doOnError { logger.error("Error during SDK creation: '${it.message}'", it) }
    }
}
