/*
 * Base for vendors whose key material lives in the SDK's Keystore: a subclass supplies the lock
 * type and the vendor wrapper, and create wires them into a NoWalletKeyCreator.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.google.gson.Gson
import com.squareup.okhttp.OkHttpClient

/**
 * Factory of a vendor without a key wallet: its key material is downloaded into the SDK's keystore.
 */
abstract class NoWalletKeyCreatorFactory : KeyCreatorFactory() {
    /**
     * Internal and abstract, so only subclasses in this module can implement it.
     */
    internal abstract fun createSdkWrapper(
        context: Context,
        keystore: Keystore,
        keyDownloader: KeyMaterialDownloader,
        logger: Logger
    ): NoWalletSdkWrapper

    /**
     * Each call makes a fresh downloader with its own OkHttpClient and Gson; the application
     * context is passed so the wrapper never holds an Activity.
     */
    override fun create(context: Context, keystore: Keystore, logger: Logger): KeyCreator =
        NoWalletKeyCreator(
            createSdkWrapper(context.applicationContext, keystore, KeyMaterialDownloaderImpl(OkHttpClient(), Gson(), logger), logger),
            lockType,
            logger
        )
}
