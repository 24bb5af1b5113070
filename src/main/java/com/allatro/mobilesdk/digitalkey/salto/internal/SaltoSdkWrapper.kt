/*
 * Converts the hex key material kept for a Salto key into a JustIN MobileKey for the lock opener.
 * It rejects material the JustIN model does not accept as valid.
 */
package com.allatro.mobilesdk.digitalkey.salto.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletLockOpener
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.MobileKey

/**
 * Salto key material is the hex key data of a JustIN mobile key.
 */
internal class SaltoSdkWrapper(
    lockOpener: NoWalletLockOpener<MobileKey>,
    keystore: Keystore,
    keyDownloader: KeyMaterialDownloader,
    logger: Logger
) : NoWalletSdkWrapperImpl<MobileKey>(lockOpener, keystore, keyDownloader, logger) {

    /**
     * Invalid material fails as a JustinException with code BAD_KEY, the same exception type the
     * opener reports.
     */
    @Throws(JustinException::class)
    override fun mapKeyInfoToVendorKey(keyMaterial: String): MobileKey =
        MobileKey(keyMaterial).also { if (!it.isValid) throw JustinException(BAD_KEY) }

    /**
     * Fails with IllegalArgumentException from require, not JustinException, for material
     * MobileKey rejects.
     */
    override fun validateKeyMaterial(keyMaterial: String) =
        require(MobileKey(keyMaterial).isValid) { "Key material is not a JustIN mobile key" }

    companion object {
        private const val BAD_KEY = 402
    }
}
