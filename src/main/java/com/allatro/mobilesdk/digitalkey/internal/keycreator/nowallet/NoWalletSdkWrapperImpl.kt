/*
 * Connects a vendor's lock-opening SDK to the no-wallet key flow. Key material is downloaded from
 * the key's retrieval URL, checked by the subclass and stored in the keystore under the key's
 * keystore id. Scanning later reads that material back, turns it into the vendor key type and
 * hands it to the lock opener. So a successful tryToDownloadAndSaveKey must come before
 * startScanning for the same key.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.android.logger.LoggerWrapper
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.getKeystoreId
import com.allatro.mobilesdk.digitalkey.internal.api.models.toAllatroKey
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.models.NoWalletKeyResponse
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import io.reactivex.Observable
import io.reactivex.Single

internal abstract class NoWalletSdkWrapperImpl<VendorKey>(
    private val lockOpener: NoWalletLockOpener<VendorKey>,
    protected val keystore: Keystore,
    private val keyDownloader: KeyMaterialDownloader,
    private val logger: Logger
) : NoWalletSdkWrapper {

    override fun isThereKey(allatroKey: AllatroKey): Single<Boolean> =
        Single.fromCallable { keystore.get(allatroKey.getKeystoreId()) != null }

    override fun tryToDownloadAndSaveKey(keyCreationInfo: AllatroKeyCreationInfo): Single<Boolean> {
        val reservationId = keyCreationInfo.reservationId
        val logger = LoggerWrapper.withReservationId(logger, reservationId)
        // A null retrieval URL makes the `!!` throw inside fromCallable, so the Single fails
        // instead of the caller.
        return Single.fromCallable { keyCreationInfo.keyRetrievalUrl!! }
            .doOnSubscribe { logger.info("Try to download key material for '${keyCreationInfo.toAllatroKey().keyId}'") }
            .doOnError { logger.info("Key material download failed: ${it.message}") }
            .flatMapMaybe {
                // The download is a Maybe. If it completes empty, nothing is validated or saved,
                // and defaultIfEmpty below turns that into a result of false.
                keyDownloader.downloadKeyMaterial(it, NoWalletKeyResponse::class.java)
            }
            .map {
                // Validation runs before saving. If validateKeyMaterial throws, the keystore is
                // left unchanged and the Single fails.
                keyCreationInfo.toAllatroKey().also { keyInfo ->
                    validateKeyMaterial(it.keyMaterial)
                    saveKeyMaterial(keyInfo.getKeystoreId(), it.keyMaterial)
                }
                true
            }
            .doOnSuccess { logger.info("Key material is saved") }
            .defaultIfEmpty(false)
            .toSingle()
    }

    override fun startScanning(allatroKey: AllatroKey): Observable<UnlockResult> {
        return Single.fromCallable {
            // With no stored material the `!!` fails the Observable before the lock opener is ever
            // reached.
            mapKeyInfoToVendorKey(keystore.get(allatroKey.getKeystoreId())!!)
        }.flatMapObservable { vendorKey ->
            val logger = LoggerWrapper.withReservationId(this.logger, allatroKey.reservationId)
            lockOpener.startScanning(vendorKey, logger)
        }
    }

    /**
     * Open so that subclasses can change how or where the material is stored.
     */
    open fun saveKeyMaterial(keystoreId: String, keyMaterial: String) {
        keystore.put(keystoreId, keyMaterial)
    }

    @Throws(JustinException::class)
    abstract fun mapKeyInfoToVendorKey(keyMaterial: String): VendorKey

    abstract fun validateKeyMaterial(keyMaterial: String)
}
