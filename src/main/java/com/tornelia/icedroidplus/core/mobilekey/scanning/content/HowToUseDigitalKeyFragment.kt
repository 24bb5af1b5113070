/*
 * Shows the help screen for the digital key: it inflates its layout and, once the view exists,
 * fills a title and three numbered points from the helpViewQuestionLabel and helpViewFirstPoint to
 * helpViewThirdPoint description keys. It also implements OnBackPressable and answers every back
 * press with true.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.getIceDescription
import com.tornelia.icedroidplus.core.utility.OnBackPressable

class HowToUseDigitalKeyFragment : Fragment(), OnBackPressable {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_how_to_use_digital_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setIceDescriptions()
    }

    private fun setIceDescriptions() {
        requireView().findViewById<TextView>(R.id.howToUseMobileKeyTitle).text =
            getIceDescription(context, "helpViewQuestionLabel")
        requireView().findViewById<TextView>(R.id.howToUseMobileKeyOne).text =
            getIceDescription(context, "helpViewFirstPoint")
        requireView().findViewById<TextView>(R.id.howToUseMobileKeyTwo).text =
            getIceDescription(context, "helpViewSecondPoint")
        requireView().findViewById<TextView>(R.id.howToUseMobileKeyThree).text =
            getIceDescription(context, "helpViewThirdPoint")
    }

    /**
     * Returns true for every back press and does nothing else; how that value is used depends on
     * the caller of OnBackPressable.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
