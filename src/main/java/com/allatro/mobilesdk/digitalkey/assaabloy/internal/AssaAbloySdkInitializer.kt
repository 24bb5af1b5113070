/*
 * Adapts the Mobile Keys SDK to the vendor-initializer hooks: the SDK is started and checked
 * through MobileKeysApiWrapper, and every other hook acts on the endpoint of the MobileKeys
 * instance that the wrapper returns. Each Completable hook wraps its SDK call in fromAction, so
 * nothing runs until subscription and an exception thrown by the SDK becomes the Completable's
 * error.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseVendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import io.reactivex.Completable

/**
 * Starts the Mobile Keys SDK and sets its endpoint up with the invitation code of the digital-key service.
 */
internal class AssaAbloySdkInitializer(
    private val mobileKeys: MobileKeysApiWrapper,
    lockSdkDestroyPersister: LockSdkDestroyPersister,
    logger: Logger
) : BaseVendorSdkInitializer(logger, lockSdkDestroyPersister) {

    override val lockType = AllatroLockType.ASSA_ABLOY

    override fun startSdk(): Completable = Completable.fromAction {
        // Default ApiConfiguration and ScanConfiguration objects are built anew on each
        // subscription.
        mobileKeys.initialize(ApiConfiguration(), ScanConfiguration())
    }

    override fun isSdkStarted(): Boolean = mobileKeys.isInitialized()

    /**
     * endpointSetup runs only after the invitation code for this app install has been fetched; if
     * the fetch fails, the Completable ends with that error and the endpoint is left untouched.
     */
    override fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable =
        apiClient.getAssaAbloyInvitationCode(appInstall)
            .flatMapCompletable { code -> Completable.fromAction { mobileKeys.getMobileKeys().endpointSetup(code) } }

    override fun performDestroy(): Completable = Completable.fromAction { mobileKeys.getMobileKeys().unregisterEndpoint() }

    override fun postRegistration(): Completable = Completable.fromAction { mobileKeys.getMobileKeys().endpointUpdate() }

    override fun isRegisteredToBackend(): Boolean = mobileKeys.getMobileKeys().isEndpointSetupComplete
}
