/*
 * Puts the MobileKeysApi instance behind MobileKeysApiWrapper, passing initialization and key
 * access straight through and driving scanning for one key. startScanning finds the key, sets the
 * lock service code from its card number, attaches the CustomOpeningTrigger to the root opening
 * trigger, then starts BLE scanning and enables HCE. stopScanning undoes those last two steps in
 * reverse order.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import android.content.Context

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.allatro.android.logger.Logger

class MobileKeysApiWrapperImpl
internal constructor(
    val context: Context,
    val openingTrigger: CustomOpeningTrigger,
    val logger: Logger
) : MobileKeysApiWrapper {

    private val mobileKeysApi: MobileKeysApi = MobileKeysApi.getInstance()

    // Holds the root trigger that openingTrigger was last added to; it stays null until the first
    // startScanning.
    private var triggerRoot: Any? = null

    override fun isInitialized(): Boolean = mobileKeysApi.isInitialized

    override fun getMobileKeys(): MobileKeys = mobileKeysApi.getMobileKeys()

    override fun initialize(apiConfiguration: ApiConfiguration, scanConfiguration: ScanConfiguration) {
        mobileKeysApi.initialize(context, apiConfiguration, scanConfiguration)
    }

    @Throws(MobileKeysException::class)
    override fun startScanning(keyId: String) {
        // Kotlin's first with a predicate throws NoSuchElementException when no key matches,
        // before any scan setting is changed.
        val mobileKey = mobileKeysApi.getMobileKeys()
            .listMobileKeys()
            .first(aahKeyFilter(keyId))

	// parseInt throws NumberFormatException unless the card number is a decimal int; for example
	// "1234" becomes service code 1234.
	mobileKeysApi.getReaderConnectionController().getScanConfiguration()
            .setLockServiceCodes(Integer.parseInt(mobileKey.getCardNumber()))
        // The trigger is added only once per root trigger, so a repeated start does not register it
        // again.
        val rootTrigger = mobileKeysApi.getReaderConnectionController().getScanConfiguration()
            .getRootOpeningTrigger()
        // Compares by reference, so if the SDK returns a new root trigger object, openingTrigger
        // is added to that one too.
        if (rootTrigger !== triggerRoot) {
            rootTrigger.add(openingTrigger)
            triggerRoot = rootTrigger
        }
        mobileKeysApi.getReaderConnectionController().startScanning()
        mobileKeysApi.getReaderConnectionController().enableHce()
    }

    override fun stopScanning() {
        // When no scan is running, the call does nothing and HCE is left as it is.
        if (mobileKeysApi.getReaderConnectionController().isScanning) {
            mobileKeysApi.getReaderConnectionController().disableHce()
            mobileKeysApi.getReaderConnectionController().stopScanning()
        }
    }
}
