/*
 * Plugs Salto locks into the no-wallet key flow. It tags its keys with the Salto lock type and
 * builds the wrapper that turns key material into JustIN mobile keys and opens locks with them.
 */
package com.allatro.mobilesdk.digitalkey.salto

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.salto.internal.SaltoLockOpener
import com.allatro.mobilesdk.digitalkey.salto.internal.SaltoSdkWrapper

/**
 * Keys for Salto locks: the key material opens the lock over BLE through the JustIN mobile library.
 */
class SaltoKeyCreatorFactory : NoWalletKeyCreatorFactory() {
    override val lockType = AllatroLockType.SALTO

    /**
     * Each call builds a new SaltoLockOpener on the given context, joined with the keystore,
     * downloader and logger passed in.
     */
    override fun createSdkWrapper(context: Context, keystore: Keystore, keyDownloader: KeyMaterialDownloader, logger: Logger) =
        SaltoSdkWrapper(SaltoLockOpener(context), keystore, keyDownloader, logger)
}
