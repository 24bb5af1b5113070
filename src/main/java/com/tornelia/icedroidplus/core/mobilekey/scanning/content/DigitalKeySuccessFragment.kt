/*
 * Shows a success screen: it inflates its layout and, once the view is created, fills the single
 * success label from the lockOpeningViewSuccess description key.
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

class DigitalKeySuccessFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_digital_key_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView is valid here because onCreateView has already returned the inflated view.
        requireView().findViewById<TextView>(R.id.successTv).text =
            getIceDescription(context, "lockOpeningViewSuccess")
    }
}
