/*
 * Builds a message screen from a title, one of three icons, a message text and an optional action
 * button. The create factory stores the texts and the icon's ordinal in the fragment arguments and
 * keeps the click callback in a field. onCreateView then reads those arguments back into the
 * inflated layout.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/**
 * Utility fragment used to provide a generic title, image and message fragment
 */
class BleMessageFragment : Fragment() {

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_ICON = "icon"
        private const val ARG_MESSAGE = "message"
        private const val ARG_BUTTON_TITLE = "button_title"

        enum class Icon {

            LOCATION,
            BLUETOOTH,
            ERROR
        }

        fun create(title: String,
                   icon: Icon,
                   message: String,
                   buttonTitle: String? = null,
                   buttonCallback: () -> Unit = {}): BleMessageFragment {
            val fragment = BleMessageFragment()

            fragment.arguments = Bundle().also {
                it.putString(ARG_TITLE, title)
                // The ordinal is stored rather than the constant, so the order of the Icon
                // constants must stay the same between writing and reading the bundle.
                it.putInt(ARG_ICON, icon.ordinal)
                it.putString(ARG_MESSAGE, message)

                // Leaving the key out when buttonTitle is null is what hides the button later,
                // because onCreateView tests for the key, not for a non-null value.
                buttonTitle?.let { buttonTitle -> it.putString(ARG_BUTTON_TITLE, buttonTitle) }
            }

            // The callback is held in a field, not the arguments, so it is lost when the fragment
            // is recreated from saved state; the host then shows a new fragment.
            fragment.buttonCallback = buttonCallback

            return fragment
        }
    }

    /**
     * The empty default means a click does nothing when no callback was set.
     */
    private var buttonCallback: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_key_message, container, false)

        val titleTextView = view.findViewById<TextView>(R.id.title)
        val iconImageView = view.findViewById<ImageView>(R.id.icon)
        val messageTextView = view.findViewById<TextView>(R.id.message)
        val button = view.findViewById<Button>(R.id.button)

        // Without arguments, the views keep whatever the layout defines, including the button's
        // visibility.
        arguments?.let { arguments ->
            titleTextView.text = arguments.getString(ARG_TITLE)

            // The stored ordinal maps back to a constant, so 1 gives BLUETOOTH. A missing key
            // reads as 0, which gives LOCATION, and a number outside 0..2 throws.
            val iconType = Icon.values()[arguments.getInt(ARG_ICON)]
            val drawableRes = when (iconType) {
                Icon.LOCATION -> R.drawable.dk_img_location
                Icon.BLUETOOTH -> R.drawable.dk_img_bluetooth
                Icon.ERROR -> R.drawable.dk_img_error
            }
            iconImageView.setImageResource(drawableRes)

            messageTextView.text = arguments.getString(ARG_MESSAGE)

            if (arguments.containsKey(ARG_BUTTON_TITLE)) {
                button.visibility = View.VISIBLE
                button.text = arguments.getString(ARG_BUTTON_TITLE)
                // The lambda reads the field when the button is clicked, so it calls whatever
                // callback the field holds at that moment.
                button.setOnClickListener { buttonCallback.invoke() }
            } else {
                button.visibility = View.GONE
            }
        }

        return view
    }
}
