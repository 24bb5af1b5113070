package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The mobile-key flow's host. Minimal here (the main menu's "Mobile Key" route only needs to start it); the flow's
 * screens and their steps belong to the mobile-key issue.
 */
class MobileKeyFlowActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        fun startMobileKeyFlowActivity(context: Context) {
            context.startActivity(Intent(context, MobileKeyFlowActivity::class.java))
        }
    }
}
