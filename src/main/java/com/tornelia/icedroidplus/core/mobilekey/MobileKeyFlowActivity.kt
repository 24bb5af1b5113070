package com.tornelia.icedroidplus.core.mobilekey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.AllatroSdkCreationError
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyCreationError
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportResultType
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType
import java.io.IOException

/**
 * The mobile-key flow: the guest imports a reservation (confirmation number and last name), the SDK
 * gets its key, and the outcome shows on a MobileKeyInfoScreen.
 */
class MobileKeyFlowActivity : FragmentActivity(), MobileKeyInfoScreen.MobileKeyInfoScreenListener {

    companion object {
        fun startMobileKeyFlowActivity(context: Context) {
            val intent = Intent(context, MobileKeyFlowActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val glue by lazy { IceApp.get(this).iceAllatroGlue }
    private lateinit var form: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobile_key_flow_activity)
        form = findViewById(R.id.mobile_key_import_form)
        findViewById<View>(R.id.mobile_key_import_button).setOnClickListener { importReservation() }
    }

    private fun importReservation() {
        val confirmationNumber = findViewById<EditText>(R.id.mobile_key_confirmation_number).text.toString().trim()
        val lastName = findViewById<EditText>(R.id.mobile_key_last_name).text.toString().trim()
        if (confirmationNumber.isEmpty() || lastName.isEmpty()) return
        showProgress(true)
        glue.withSdk({ sdk ->
            sdk.tryToImportReservation(confirmationNumber, lastName, { result ->
                if (result.type == ImportResultType.SUCCESS) onImported(sdk, result.reservation!!)
                else showInfo(MobileKeyInfoScreen.createReservationImportErrorFragment())
            }, { showInfo(if (it is IOException) MobileKeyInfoScreen.createNoInternetConnectionFragment()
                          else MobileKeyInfoScreen.createReservationImportErrorFragment()) })
        }, {
            showInfo(if (it == AllatroSdkCreationError.NETWORK_ERROR) MobileKeyInfoScreen.createNoInternetConnectionFragment()
                     else MobileKeyInfoScreen.createReservationImportErrorFragment())
        })
    }

    private fun onImported(sdk: AllatroMobileSdkWithListeners, reservation: AllatroReservationWithDetails) {
        glue.storeReservation(reservation, false)
        if (reservation.state == AllatroReservationState.CHECKED_OUT) {
            return showInfo(MobileKeyInfoScreen.createReservationIsCheckedOutFragment())
        }
        sdk.getDigitalKey(reservation.id, {
            glue.storeReservation(reservation, true)
            showInfo(MobileKeyInfoScreen.createKeyActivationSuccessFragment())
        }, {
            showInfo(if (it == KeyCreationError.NETWORK_ERROR) MobileKeyInfoScreen.createNoInternetConnectionFragment()
                     else MobileKeyInfoScreen.createKeyNoLongerAvailableFragment())
        })
    }

    private fun showProgress(shown: Boolean) {
        findViewById<View>(R.id.mobile_key_progress).visibility = if (shown) View.VISIBLE else View.GONE
        findViewById<View>(R.id.mobile_key_import_button).isEnabled = !shown
    }

    private fun showInfo(screen: Fragment) {
        if (isFinishing) return
        showProgress(false)
        form.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(R.id.mobile_key_flow_container, screen, MobileKeyInfoScreen.TAG)
            .commitAllowingStateLoss()
    }

    /** "Try again" of the no-internet screen goes back to the form; every other screen ends the flow. */
    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType) {
        if (screenType != MobileKeyInfoScreenType.NoInternetConnection) return finish()
        supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        form.visibility = View.VISIBLE
    }

    override fun keySuccessScreenOnDismiss() = finish()
}
