package com.tornelia.icedroidplus.core.application

import android.content.Context
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams
import com.tornelia.icedroidplus.core.mobilekey.persistence.MobileKeyStatePersister

/**
 * Joins the app to the mobile-key SDK: its credentials come from the property's remote settings.
 */
class IceAllatroGlue(private val context: Context) {
    val mobileKeyStatePersister: MobileKeyStatePersister by lazy { MobileKeyStatePersister(context) }

    /** The SDK parameters that the credentials provider serves, set by [initCredentialsProvider]. */
    var sdkParams: AllatroSdkParams? = null
        private set

    /**
     * Takes the OAuth client and KCS addresses of the current settings for the SDK's credentials.
     */
    fun initCredentialsProvider() {
        sdkParams = GlobalSettings.getInstance().allatroSdkParams.blockingGet()
    }
}
