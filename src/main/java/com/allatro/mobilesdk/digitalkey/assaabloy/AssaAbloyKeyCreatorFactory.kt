/*
 * Builds the Assa Abloy key creator and passes one opening trigger and one Mobile Keys wrapper to
 * both the SDK initializer and the creator, so they share those objects. lockType is ASSA_ABLOY,
 * and the same value is passed to the destroy persister.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.AssaAbloyKeyCreator
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.AssaAbloySdkInitializer
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.CustomOpeningTrigger
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.MobileKeysApiWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersisterImpl

/**
 * Keys for Assa Abloy locks, held in the wallet of the Assa Abloy Mobile Keys SDK.
 */
class AssaAbloyKeyCreatorFactory : KeyCreatorFactory() {
    override val lockType = AllatroLockType.ASSA_ABLOY

    override fun create(context: Context, keystore: Keystore, logger: Logger): KeyCreator {
        // The trigger and wrapper get the application context, so these long-lived objects do not
        // keep a reference to an Activity that may be passed in as context.
        val trigger = CustomOpeningTrigger(context.applicationContext, logger)
        val mobileKeys = MobileKeysApiWrapperImpl(context.applicationContext, trigger, logger)
        return AssaAbloyKeyCreator(
            AssaAbloySdkInitializer(mobileKeys, LockSdkDestroyPersisterImpl(context, lockType), logger),
            mobileKeys,
            trigger,
            logger
        )
    }
}
