/*
 * Runs the mobile-key flow in one activity: a form imports a reservation through the SDK reached
 * via the app's glue object, stores it, fetches its key and replaces the fragment container with
 * an info screen for each outcome. The reservation id, room number and lock-type flag link import,
 * restore and opening. They are saved in the instance state and read back from it or from the
 * launch intent. startOpening checks Bluetooth and coarse location, shows the opening fragment,
 * then fetches the key and hands it to scan, which runs a main-looper countdown beside the key's
 * lock scan. stopOpening clears both, so every path that ends scanning, and onDestroy, calls it.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.AllatroSdkCreationError
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyCreationError
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportResultType
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyFragmentModel
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyOpeningFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeySuccessFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.HowToUseDigitalKeyFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.UnlockTimerStatus
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment.Companion.Icon
import com.tornelia.icedroidplus.core.utility.OnBackPressable
import java.io.IOException

/**
 * The mobile-key flow: the guest imports a reservation (confirmation number and last name), the SDK
 * gets its key, and the outcome shows on a MobileKeyInfoScreen. Once the key is ready (or when
 * started for a stored reservation) the opening screens scan for the room's lock with a countdown.
 */
class MobileKeyFlowActivity : FragmentActivity(), MobileKeyInfoScreen.MobileKeyInfoScreenListener {

    companion object {
        /**
         * The extra names also serve as the instance-state keys in onSaveInstanceState, so
         * onCreate reads either source the same way.
         */
        private const val EXTRA_RESERVATION_ID = "reservation_id"
        private const val EXTRA_ROOM_NUMBER = "room_number"
        private const val EXTRA_ASSA_ABLOY = "assa_abloy"
        /**
         * The countdown shows 30 down to 0, one tick a second, so the timeout screen appears after
         * about 30 seconds and 31 updates.
         */
        private const val SCANNING_SECONDS = 30L
        /**
         * Only this request code makes onRequestPermissionsResult retry the opening.
         */
        private const val REQUEST_LOCATION = 1

        /**
         * No reservation extra is set, so onCreate shows the form and does not start opening.
         */
        fun startMobileKeyFlowActivity(context: Context) = start(context, Intent(context, MobileKeyFlowActivity::class.java))

        /** Goes straight to the opening screens for a reservation that holds a key. */
        fun startLockScanning(context: Context, reservationId: String, roomNumber: String) = start(context,
            Intent(context, MobileKeyFlowActivity::class.java)
                .putExtra(EXTRA_RESERVATION_ID, reservationId).putExtra(EXTRA_ROOM_NUMBER, roomNumber))

        private fun start(context: Context, intent: Intent) {
            // A context that is not an activity has no task to start into, so the activity needs a
            // new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * The glue is looked up on first use, which is after onCreate has run.
     */
    private val glue by lazy { IceApp.get(this).iceAllatroGlue }
    private lateinit var form: View
    /**
     * The key to open is fetched for this id; while it is null, startOpening does nothing.
     */
    private var openingReservationId: String? = null
    private var openingRoomNumber: String? = null
    private var openingAssaAbloy = false
    /**
     * This is non-null only between scan and stopOpening, so stopOpening can stop a scan that is
     * still running.
     */
    private var key: DigitalKeyWithListeners? = null
    /**
     * Countdown ticks are posted here on the main looper, so they update views on the UI thread;
     * stopOpening removes every pending tick.
     */
    private val countdown = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobile_key_flow_activity)
        form = findViewById(R.id.mobile_key_import_form)
        findViewById<View>(R.id.mobile_key_import_button).setOnClickListener { importReservation() }
        // On first launch the bundle is null and the intent extras are used. After recreation the
        // saved state wins, which keeps an id set by an import that the intent never carried.
        val opening = savedInstanceState ?: intent.extras
        openingReservationId = opening?.getString(EXTRA_RESERVATION_ID)
        openingRoomNumber = opening?.getString(EXTRA_ROOM_NUMBER)
        // The bundle may be null, so the result is a nullable Boolean; a missing bundle or key
        // gives false.
        openingAssaAbloy = opening?.getBoolean(EXTRA_ASSA_ABLOY) == true
        // A recreated opening screen has lost its button's callback, so it is shown anew.
        val restored = supportFragmentManager.findFragmentById(R.id.mobile_key_flow_container)
        // Opening starts on a launch with a reservation extra, or on recreation when the container
        // held the Bluetooth or location message or the opening screen. After an import, the
        // intent has no extra, so any other restored screen stays as it is.
        if (openingReservationId != null && (intent.hasExtra(EXTRA_RESERVATION_ID) ||
                    restored is BleMessageFragment || restored is DigitalKeyOpeningFragment)) startOpening()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_RESERVATION_ID, openingReservationId)
        outState.putString(EXTRA_ROOM_NUMBER, openingRoomNumber)
        outState.putBoolean(EXTRA_ASSA_ABLOY, openingAssaAbloy)
    }

    override fun onDestroy() {
        // This runs before super, so no queued countdown tick or running scan outlives the
        // activity.
        stopOpening()
        super.onDestroy()
    }

    private fun importReservation() {
        val confirmationNumber = findViewById<EditText>(R.id.mobile_key_confirmation_number).text.toString().trim()
        val lastName = findViewById<EditText>(R.id.mobile_key_last_name).text.toString().trim()
        // If either field is blank after trimming, the click does nothing and shows no message.
        if (confirmationNumber.isEmpty() || lastName.isEmpty()) return
        // The progress stays visible and the button disabled until showScreen hides them for the
        // outcome screen.
        showProgress(true)
        // withSdk takes a callback for a ready SDK and one for a creation error. Both failure
        // paths show the no-internet screen only for a network cause, and otherwise the import
        // error.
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

    /**
     * The reservation is stored as having no key first, then stored again as keyed once
     * getDigitalKey succeeds, so a key failure leaves a keyless entry.
     */
    private fun onImported(sdk: AllatroMobileSdkWithListeners, reservation: AllatroReservationWithDetails) {
        glue.storeReservation(reservation, false)
        // A checked-out reservation is stored but no key is requested.
        if (reservation.state == AllatroReservationState.CHECKED_OUT) {
            return showInfo(MobileKeyInfoScreen.createReservationIsCheckedOutFragment())
        }
        sdk.getDigitalKey(reservation.id, {
            glue.storeReservation(reservation, true)
            // The opening state is set only on key success, so dismissing the ready screen
            // (keySuccessScreenOnDismiss → startOpening) has an id to open.
            openingReservationId = reservation.id
            openingRoomNumber = reservation.room
            // The flag reaches the opening fragment as its logo argument.
            openingAssaAbloy = reservation.lockType == AllatroReservationKeyType.ASSA_ABLOY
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

    /**
     * Info screens carry the tag that infoScreenOnDismiss and the tests look them up by.
     */
    private fun showInfo(screen: Fragment) = showScreen(screen, MobileKeyInfoScreen.TAG)

    private fun showScreen(screen: Fragment, tag: String?) {
        // SDK callbacks can arrive after finish; this guard stops them from committing a fragment.
        if (isFinishing) return
        showProgress(false)
        // Once any screen is shown the form is hidden; only the no-internet dismiss makes it
        // visible again.
        form.visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(R.id.mobile_key_flow_container, screen, tag)
            .commitAllowingStateLoss()
    }

    /** Bluetooth and location first, then the opening screen while the key scans for the lock. */
    private fun startOpening() {
        val reservationId = openingReservationId ?: return
        // Both the service and its adapter may be null; either way isEnabled below reads as not
        // true, and the Bluetooth screen is shown.
        val bluetooth = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (bluetooth?.isEnabled != true) {
            // Try again re-enters startOpening, so every check runs again from the top.
            return showScreen(BleMessageFragment.create(getString(R.string.mobile_key_bluetooth_title), Icon.BLUETOOTH,
                getString(R.string.mobile_key_bluetooth_message), getString(R.string.mobile_key_try_again)) { startOpening() }, null)
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return showScreen(BleMessageFragment.create(getString(R.string.mobile_key_location_title), Icon.LOCATION,
                getString(R.string.mobile_key_location_message), getString(R.string.mobile_key_try_again)) {
                // onRequestPermissionsResult calls startOpening whatever the grant result, so a
                // denial shows this screen again.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }, null)
        }
        val opening = DigitalKeyOpeningFragment().apply {
            arguments = Bundle().apply {
                putString(DigitalKeyOpeningFragment.ARG_ROOM_NUMBER, openingRoomNumber)
                putBoolean(DigitalKeyOpeningFragment.ARG_SHOW_AAH_LOGO, openingAssaAbloy)
            }
            setHowToButtonListener { showHowToUse() }
        }
        showScreen(opening, DigitalKeyOpeningFragment.TAG)
        // Key-loading progress stays on until scan receives the key.
        opening.toggleKeyLoadingProgress(true)
        // The key is fetched anew on each opening. An SDK creation error of any kind shows the
        // no-internet screen here.
        glue.withSdk({ sdk ->
            sdk.getDigitalKey(reservationId, { scan(it, opening) }, {
                showInfo(if (it == KeyCreationError.NETWORK_ERROR) MobileKeyInfoScreen.createNoInternetConnectionFragment()
                         else MobileKeyInfoScreen.createKeyNoLongerAvailableFragment())
            })
        }, { showInfo(MobileKeyInfoScreen.createNoInternetConnectionFragment()) })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) startOpening()
    }

    /** Scans until the lock opens or the countdown ends; a failed attempt is tried again by the SDK. */
    private fun scan(key: DigitalKeyWithListeners, opening: DigitalKeyOpeningFragment) {
        if (isFinishing) return
        this.key = key
        opening.toggleKeyLoadingProgress(false)
        // Each call to scan gets its own counter, captured by the runnable below.
        var secondsLeft = SCANNING_SECONDS
        countdown.post(object : Runnable {
            override fun run() {
                show(opening, UnlockTimerStatus(secondsLeft))
                // The postfix decrement compares the old value: 30 shows 30 and reposts with 29,
                // and so on, until 0 is shown, 0 > 0 fails and the timeout follows. The empty let
                // turns postDelayed's Boolean into Unit to fit run.
                if (secondsLeft-- > 0) return countdown.postDelayed(this, 1000).let { }
                // This also stops the key's scan, so the timeout screen is not replaced by a late
                // unlock result.
                stopOpening()
                showInfo(MobileKeyInfoScreen.createLockScanningTimeoutFragment())
            }
        })
        // Only success and revocation end the opening; every other result is ignored, and scanning
        // goes on until the countdown runs out.
        key.startScanning { result ->
            when (result) {
                UnlockResult.UNLOCK_SUCCESS -> stopOpening().also { showScreen(DigitalKeySuccessFragment(), null) }
                UnlockResult.UNLOCK_FAIL_KEY_REVOKED ->
                    stopOpening().also { showInfo(MobileKeyInfoScreen.createKeyNoLongerAvailableFragment()) }
                else -> Unit
            }
        }
    }

    private fun show(opening: DigitalKeyOpeningFragment, model: DigitalKeyFragmentModel) {
        // Only timer models change the fragment; any other model is ignored.
        if (model is UnlockTimerStatus) opening.updateTimerCountdown(model.secondsRemaining)
    }

    private fun stopOpening() {
        // A null token removes every callback and message on this handler. Calling stopOpening
        // again finds nothing to remove and a null key.
        countdown.removeCallbacksAndMessages(null)
        key?.stopScanning()
        key = null
    }

    private fun showHowToUse() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.mobile_key_flow_container, HowToUseDigitalKeyFragment())
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /** A screen that handles back (the how-to help) goes back to the opening screen. */
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.mobile_key_flow_container)
        // Back pops only when the screen reports that it handled back; otherwise the default back
        // ends the activity.
        if (screen is OnBackPressable && screen.onBackPressed()) supportFragmentManager.popBackStack() else super.onBackPressed()
    }

    /**
     * "Try again" of the no-internet screen goes back to the form, "Scan again" of the scanning
     * timeout scans again; every other screen ends the flow.
     */
    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType) {
        if (screenType == MobileKeyInfoScreenType.LockScanningTimeout) return startOpening()
        if (screenType != MobileKeyInfoScreenType.NoInternetConnection) return finish()
        supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG)?.let {
            // Removing the info screen shows the form again with its typed values; showScreen has
            // already hidden the progress.
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        form.visibility = View.VISIBLE
    }

    /** The key is ready: its button opens the door. */
    override fun keySuccessScreenOnDismiss() = startOpening()
}
