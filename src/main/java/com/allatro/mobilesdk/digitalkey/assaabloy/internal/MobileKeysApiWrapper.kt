package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * The parts of the Assa Abloy Mobile Keys SDK the key creator uses.
 */
interface MobileKeysApiWrapper {
    /**
     * isSdkStarted of AssaAbloySdkInitializer answers from this.
     */
    fun isInitialized(): Boolean

    fun getMobileKeys(): MobileKeys

    fun initialize(apiConfiguration: ApiConfiguration, scanConfiguration: ScanConfiguration)

    @Throws(MobileKeysException::class)
    fun startScanning(keyId: String)

    fun stopScanning()
}

/**
 * An Assa Abloy key carries the backend's key id as its card number.
 */
fun aahKeyFilter(keyId: String): (MobileKey) -> Boolean = { it.cardNumber == keyId }
