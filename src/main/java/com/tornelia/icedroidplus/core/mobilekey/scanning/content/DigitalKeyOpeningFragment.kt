/*
 * Shows the lock-opening screen: a layout with texts from getIceDescription, a logo and room label
 * chosen by fragment arguments, a countdown and a loading toggle. Countdown and loading updates
 * can arrive before the view exists, so they are stored in fields and onViewCreated replays them,
 * letting early updates appear once the view is built.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.getIceDescription
import java.util.Locale

class DigitalKeyOpeningFragment : Fragment() {

    companion object {
        /**
         * Keys read in onViewCreated; a missing logo flag counts as false and a missing room
         * number hides the room label.
         */
        const val ARG_SHOW_AAH_LOGO = "show_aah_logo"
        const val ARG_ROOM_NUMBER = "room_number"

        const val TAG = "DigitalKeyOpeningFragment"
    }

    /**
     * Attached to the button only in onViewCreated, so setHowToButtonListener must be called
     * before the view is created to take effect.
     */
    private var listener: View.OnClickListener? = null
    /**
     * Countdown text received while no view existed; null means none has arrived yet.
     */
    private var lastCountdownValue: String? = null
    /**
     * Last value passed to toggleKeyLoadingProgress, replayed in onViewCreated.
     */
    private var wasShowingProgress: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_digital_key_opening, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setIceDescriptions()
        val showAAHLogo = arguments?.getBoolean(ARG_SHOW_AAH_LOGO, false) ?: false
        requireView().findViewById<ImageView>(R.id.assaAbloyLogo).visibility =
                if (showAAHLogo) View.VISIBLE else View.GONE
        val roomNumber = arguments?.getString(ARG_ROOM_NUMBER)
        // The label is hidden here, but its text is still set below.
        if (roomNumber == null) {
            requireView().findViewById<TextView>(R.id.roomNumberTv).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.roomNumberTv).text =
                "${getIceDescription(context, "roomLabel").uppercase(Locale.getDefault())} $roomNumber"

        requireView().findViewById<TextView>(R.id.howToUseBtn).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.timeRemainingCaption).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.timerCountdown).visibility = View.VISIBLE
        if (lastCountdownValue != null) {
            requireView().findViewById<TextView>(R.id.timerCountdown).text = lastCountdownValue
        }
        // Replays the stored loading state now that the Group and ProgressBar exist.
        toggleKeyLoadingProgress(wasShowingProgress)
    }

    private fun setIceDescriptions() {
        requireView().findViewById<TextView>(R.id.title).text =
            getIceDescription(context, "lockOpeningViewDescription")
        requireView().findViewById<TextView>(R.id.timeRemainingCaption).text =
            getIceDescription(context, "lockOpeningViewTimeRemaining")
        requireView().findViewById<TextView>(R.id.howToUseBtn).text =
            getIceDescription(context, "lockOpeningViewHowToUseButton")
    }

    fun updateTimerCountdown(secondsLeft: Long) {
        // Pads single digits, so 7 gives "00:07" and 42 gives "00:42"; the minutes part is always
        // the fixed text 00.
        val seconds = if (secondsLeft < 10) "0${secondsLeft}" else secondsLeft.toString()
        val countdownValue = "00:$seconds"
        if (view?.findViewById<TextView>(R.id.timerCountdown) != null) {
            requireView().findViewById<TextView>(R.id.timerCountdown).text = countdownValue
        } else {
            // Kept until the countdown view exists and shown in onViewCreated
            lastCountdownValue = countdownValue
        }
    }

    fun setHowToButtonListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    fun toggleKeyLoadingProgress(isKeyLoading: Boolean) {
        // Visibility changes only when both views are found, but the state is stored below in
        // every case.
        if (view?.findViewById<Group>(R.id.hideWhenLoadingGroup) != null &&
            view?.findViewById<ProgressBar>(R.id.progress) != null
        ) {
            requireView()
                .findViewById<Group>(R.id.hideWhenLoadingGroup)
                .visibility =
                if (isKeyLoading) View.GONE else View.VISIBLE
            requireView()
                .findViewById<ProgressBar>(R.id.progress)
                .visibility =
                if (isKeyLoading) View.VISIBLE else View.GONE
        }
        wasShowingProgress = isKeyLoading
    }
}
