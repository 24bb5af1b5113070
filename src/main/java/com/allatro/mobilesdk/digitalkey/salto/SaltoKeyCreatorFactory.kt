package com.allatro.mobilesdk.digitalkey.salto

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.salto.internal.SaltoLockOpener
import com.allatro.mobilesdk.digitalkey.salto.internal.SaltoSdkWrapper
import com.google.gson.Gson
import com.squareup.okhttp.OkHttpClient

/**
 * Keys for Salto locks: no key wallet; the key material is kept in the SDK's keystore and opens the
 * lock over BLE through the JustIN mobile library.
 */
class SaltoKeyCreatorFactory : KeyCreatorFactory() {
    override val lockType = AllatroLockType.SALTO

    override fun create(context: Context, keystore: Keystore, logger: Logger): KeyCreator =
        NoWalletKeyCreator(
            SaltoSdkWrapper(
                SaltoLockOpener(context.applicationContext),
                keystore,
                KeyMaterialDownloaderImpl(OkHttpClient(), Gson(), logger),
                logger
            ),
            lockType,
            logger
        )
}
