/*
 * Shows the title and subtitle passed to createSubmitConfirmationDialog, with one themed button
 * that closes the dialog. The base class inflates the layout. loadFragment then fills the texts
 * and wires the button, and setIceDescriptions gives the button its label.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tornelia.android.widget.ButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.IceDescriptions

/**
 * Tells the guest that a request or card was sent: its title and text, and a button that closes it.
 */
class SubmitConfirmationDialogFragment : BaseIceDialogFragment() {

    companion object {
        fun createSubmitConfirmationDialog(title: String, subtitle: String): SubmitConfirmationDialogFragment {
            val dialog = SubmitConfirmationDialogFragment()
            // Both texts travel in the arguments under "title" and "subtitle", the keys that
            // loadFragment reads back.
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putString("subtitle", subtitle)
            }
            return dialog
        }
    }

    /**
     * lateinit, so setIceDescriptions fails if it runs before loadFragment has assigned it.
     */
    private lateinit var done: ButtonPlus

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, R.layout.submit_confirmation_dialog_fragment_layout)

    override fun loadFragment() {
        // Without arguments the safe calls give null, and both text views are left empty.
        val root: View = this.view
        (root.findViewById<View>(R.id.submitconfirmation_title) as TextViewPlus).text = arguments?.getString("title")
        (root.findViewById<View>(R.id.submitconfirmation_subtitle) as TextViewPlus).text = arguments?.getString("subtitle")
        done = root.findViewById<View>(R.id.submitconfirmation_done) as ButtonPlus
        done.background = mTheme.rectRoundCornerActiveColor(context)
        done.setOnClickListener { dismiss() }
    }

    override fun setIceDescriptions() {
        done.text = IceDescriptions.get("request", "confirmLabel")
    }
}
