package com.tornelia.icedroidplus.core.application

import android.app.Application
import android.content.Context
import com.tornelia.icedroidplus.core.global.utility.Utility

/**
 * The app's Application: sets up the shared helpers and holds the mobile-key glue.
 */
class IceApp : Application() {
    /**
     * Built on first use, with the Application as its context.
     */
    val iceAllatroGlue: IceAllatroGlue by lazy { IceAllatroGlue(this) }

    override fun onCreate() {
        super.onCreate()
        // Runs before any activity or service of the app is created.
        Utility.init(this)
    }

    companion object {
        /**
         * Throws ClassCastException if the process's Application is not an IceApp.
         */
        @JvmStatic
        fun get(context: Context): IceApp = context.applicationContext as IceApp
    }
}
