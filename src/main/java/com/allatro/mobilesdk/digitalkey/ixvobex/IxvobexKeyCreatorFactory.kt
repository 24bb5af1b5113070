/*
 * Plugs the vendor's smartphone-key library into the no-wallet key path: keys are tagged with the
 * IXVOBEX lock type and handled by a wrapper whose opener drives the vendor's lock service.
 */
package com.allatro.mobilesdk.digitalkey.ixvobex

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.ixvobex.internal.IxvobexLockOpener
import com.allatro.mobilesdk.digitalkey.ixvobex.internal.IxvobexSdkWrapper

/**
 * Keys for Ixvobex (Haefele) locks: the key material opens the lock through the Ixvobex smartphone-key library.
 */
class IxvobexKeyCreatorFactory : NoWalletKeyCreatorFactory() {
    override val lockType = AllatroLockType.IXVOBEX

    /**
     * The context here is the application context, because the inherited create passes
     * context.applicationContext.
     */
    override fun createSdkWrapper(context: Context, keystore: Keystore, keyDownloader: KeyMaterialDownloader, logger: Logger) =
        IxvobexSdkWrapper(IxvobexLockOpener(context), keystore, keyDownloader, logger)
}
