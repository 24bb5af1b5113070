/*
 * Shows one of six full-screen mobile-key info messages (import error, key activated, key
 * unavailable, checked out, no internet, lock-scanning pause) and reports when it is dismissed. A
 * companion factory stores a screen-type string and a themable flag in the fragment arguments.
 * onCreate checks that the type is present, and onViewCreated maps the string to a
 * MobileKeyInfoScreenType object. initScreen then fills the title, text, button and icon from that
 * object. The listener comes either from a host that implements MobileKeyInfoScreenListener (set
 * in onAttach) or from setListener, and whichever is assigned last wins.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class MobileKeyInfoScreen : Fragment() {

    /**
     * Read from the arguments in onViewCreated before initScreen uses it, so its false default
     * matters only if that order changes.
     */
    private var isThemable = false
    /**
     * Lazy, so IceThemeUtils is built with the attached context on first use, which happens only
     * in the themable branch of initScreen.
     */
    private val theme: IceThemeUtils by lazy {
        IceThemeUtils(context)
    }

    companion object {
        /**
         * Taken from the class's simple name, so callers can use it as a fragment transaction tag.
         */
        val TAG: String = MobileKeyInfoScreen::class.java.simpleName

        private const val EXTRA_SCREEN_TYPE = "EXTRA_SCREEN_TYPE"
        private const val EXTRA_IS_THEMABLE = "EXTRA_IS_THEMABLE"
        private const val SCREEN_TYPE_RESERVATION_IMPORT_ERROR = "SCREEN_TYPE_RESERVATION_IMPORT_ERROR"
        private const val SCREEN_TYPE_KEY_ACTIVATION_SUCCESS = "SCREEN_TYPE_KEY_ACTIVATION_SUCCESS"
        private const val SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE = "SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE"
        private const val SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT = "SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT"
        private const val SCREEN_TYPE_NO_INTERNET_CONNECTION = "SCREEN_TYPE_NO_INTERNET_CONNECTION"
        private const val SCREEN_TYPE_LOCK_SCANNING_TIMEOUT = "SCREEN_TYPE_LOCK_SCANNING_TIMEOUT"

        fun createReservationImportErrorFragment() = createFragment(SCREEN_TYPE_RESERVATION_IMPORT_ERROR)
        fun createKeyActivationSuccessFragment() = createFragment(SCREEN_TYPE_KEY_ACTIVATION_SUCCESS)
        fun createKeyNoLongerAvailableFragment() = createFragment(SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE)
        fun createReservationIsCheckedOutFragment() = createFragment(SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT)
        fun createNoInternetConnectionFragment() = createFragment(SCREEN_TYPE_NO_INTERNET_CONNECTION)
        /**
         * The only factory that turns theming off, so this screen shows its icon from the plain
         * drawable resource and keeps the layout's default colours.
         */
        fun createLockScanningTimeoutFragment() = createFragment(SCREEN_TYPE_LOCK_SCANNING_TIMEOUT, isThemable = false)

        /**
         * Arguments go in a Bundle rather than the constructor because the framework recreates
         * fragments with the no-arg constructor and restores only the arguments.
         */
        private fun createFragment(screenType: String, isThemable: Boolean = true): MobileKeyInfoScreen {
            val bundle = Bundle()
            bundle.putString(EXTRA_SCREEN_TYPE, screenType)
            bundle.putBoolean(EXTRA_IS_THEMABLE, isThemable)
            val fragment = MobileKeyInfoScreen ()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var listener: MobileKeyInfoScreenListener? = null

    fun setListener(listener: MobileKeyInfoScreenListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Fails fast when the fragment was created without the factory, instead of failing later
        // in onViewCreated.
        if (args == null || !args.containsKey(EXTRA_SCREEN_TYPE)) {
            throw IllegalStateException("This fragment requires SCREEN_TYPE argument. Use createFragment method for a fragment creation")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info_mobile_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bundle.getBoolean returns false for a missing key, so the fallback to the current field
        // applies only when there are no arguments at all.
        isThemable = arguments?.getBoolean(EXTRA_IS_THEMABLE) ?: isThemable
        // Any type string outside the six constants throws here, so adding a screen means adding a
        // constant, a factory and a branch in this mapping.
        val screenType: MobileKeyInfoScreenType = when (arguments?.getString(EXTRA_SCREEN_TYPE)) {
            SCREEN_TYPE_RESERVATION_IMPORT_ERROR -> MobileKeyInfoScreenType.ReservationImportError
            SCREEN_TYPE_KEY_ACTIVATION_SUCCESS -> MobileKeyInfoScreenType.KeyActivationSuccess
            SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE -> MobileKeyInfoScreenType.KeyNoLongerAvailable
            SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT -> MobileKeyInfoScreenType.ReservationIsCheckedOut
            SCREEN_TYPE_NO_INTERNET_CONNECTION -> MobileKeyInfoScreenType.NoInternetConnection
            SCREEN_TYPE_LOCK_SCANNING_TIMEOUT -> MobileKeyInfoScreenType.LockScanningTimeout
            else -> throw IllegalStateException("Invalid screen type ${arguments?.getString(EXTRA_SCREEN_TYPE)}. See MobileKeyInfoScreenType subclasses")
        }
        view.findViewById<ActiveButtonPlus>(R.id.button_dismiss).setOnClickListener {
            // The success screen has its own callback, which the interface implements as empty by
            // default, so listeners that do not override it ignore that dismissal.
            if (screenType == MobileKeyInfoScreenType.KeyActivationSuccess) {
                listener?.keySuccessScreenOnDismiss()
            } else {
                listener?.infoScreenOnDismiss(screenType)
            }
        }
        initScreen(screenType)
    }

    private fun initScreen(screenType: MobileKeyInfoScreenType) {
        view?.findViewById<TextView>(R.id.title)?.text = screenType.title
        view?.findViewById<TextView>(R.id.title)?.let {
            // TextView.textSize is set in sp, while getDimension returns pixels, so the value is
            // divided by density: a 24px dimension at density 2.0 becomes 12.
            it.textSize = resources.getDimension(screenType.titleFontSizeRes) / resources.displayMetrics.density
        }
        // Screens without text, such as LockScanningTimeout, leave the layout's own text
        // untouched.
        screenType.text?.let {
            view?.findViewById<TextView>(R.id.text)?.text = it}
        view?.findViewById<ActiveButtonPlus>(R.id.button_dismiss)?.text = screenType.buttonText

        if (isThemable) {
            view?.findViewById<ImageView>(R.id.icon)?.apply {
                // The themed icon is built from the same iconRes that the non-themed branch sets
                // directly.
                setImageDrawable(theme.iconInfoScreen(this@MobileKeyInfoScreen.context, screenType.iconRes))
            }
            view?.findViewById<ActiveButtonPlus>(R.id.button_dismiss)?.background =
                theme.rectRoundCornerActiveColor(context)
            view?.findViewById<TextView>(R.id.title)?.setTextColor(theme.contentBgFontColor)
            view?.findViewById<ActiveButtonPlus>(R.id.button_dismiss)?.setTextColor(theme.activeBgFontColor)
        } else {
            view?.findViewById<ImageView>(R.id.icon)?.setImageResource(screenType.iconRes)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Replaces any listener passed to setListener earlier whenever the host context implements
        // the interface.
        if (context is MobileKeyInfoScreenListener) {
            listener = context
        }
    }

    /**
     * Each subclass is an object, so its constructor arguments, including the getIceDescription
     * lookups, are evaluated only once, when that object is first accessed.
     */
    sealed class MobileKeyInfoScreenType(
        val iconRes: Int,
        val title: String,
        val text: String? = null,
        val titleFontSizeRes: Int = R.dimen.text_large,
        val buttonText: String = "OK"
    ) {

        object ReservationImportError: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_reservation_search,
            title = getIceDescription(key = "errorImportReservationTitle"),
            text = getIceDescription(key = "errorImportReservationDescription"),
            titleFontSizeRes = R.dimen.text_small
        )

        object KeyActivationSuccess: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_key_activated,
            title = getIceDescription(key = "successKeyActivationTitle"),
            text = getIceDescription(key = "successKeyActivationDescription")
        )

        object KeyNoLongerAvailable: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_key_no_longer_available,
            title = getIceDescription(key = "errorKeyNoLongerAvailableTitle"),
            text = getIceDescription(key = "errorKeyNoLongerAvailableDescription")
        )

        object ReservationIsCheckedOut: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_key_no_longer_available,
            title = getIceDescription(key = "errorReservationIsCheckedOutTitle"),
            text = getIceDescription(key = "errorReservationIsCheckedOutDescription")
        )

        object NoInternetConnection: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_no_internet,
            title = getIceDescription(key = "errorNoInternetConnectionTitle"),
            text = getIceDescription(key = "errorNoInternetConnectionDescription"),
            buttonText = getIceDescription(key = "tryAgainActionButton")
        )

        object LockScanningTimeout: MobileKeyInfoScreenType(
            iconRes = R.drawable.ic_timer_sand,
            title = getIceDescription(key = "lockscanningPausedTitle"),
            buttonText = getIceDescription(key = "lockscanningPausedButtonTitle")
        )
    }

    /**
     * Only infoScreenOnDismiss must be implemented, and it receives every screen type except
     * KeyActivationSuccess.
     */
    interface MobileKeyInfoScreenListener {
        fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType)
        fun keySuccessScreenOnDismiss() {}
    }
}
