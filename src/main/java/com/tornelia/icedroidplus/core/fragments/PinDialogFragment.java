/*
 * Dialog that asks for a protected menu item's PIN. The expected PIN comes from the "pin"
 * argument. The typed text must match it exactly, and then the dialog sets pinSubmitted and
 * dismisses. A wrong entry clears the field and shows an error. A caller reads isPinSubmitted
 * after dismissal to tell a match from a close.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Asks for the PIN of a protected menu item (the "pin" argument). The dialog closes once the right PIN is
 * submitted; {@link #isPinSubmitted()} then tells the caller to go on. A wrong PIN keeps it open.
 */
public class PinDialogFragment extends BaseIceDialogFragment {

    private String pin;
    /**
     * Stays false when the dialog is closed without a match.
     */
    private boolean pinSubmitted;
    private TextViewPlus title;
    private TextViewPlus error;
    private EditTextPlus field;
    private ButtonPlus submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.pin_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        // With no "pin" argument no input can match, so only the close button ends the dialog.
        pin = getArguments().getString("pin");
        view.setBackground(mTheme.rectRoundCornerGradientForm(context));
        title = view.findViewById(R.id.pin_title);
        error = view.findViewById(R.id.pin_error);
        field = view.findViewById(R.id.pin_field);
        field.setBackground(mTheme.fieldBgSelector(context));
        submit = view.findViewById(R.id.pin_submit);
        submit.setBackground(mTheme.buttonBgPressedSelector(context));
        submit.setOnClickListener(v -> submitPin());
        bindCloseButton(R.id.pin_close);
    }

    @Override
    protected void setIceDescriptions() {
        title.setText(IceDescriptions.get("pin", "enterPinText"));
        field.setHint(IceDescriptions.get("pin", "pinHint"));
        submit.setText(IceDescriptions.get("pin", "submitLabel"));
    }

    private void submitPin() {
        // An exact, case-sensitive string match; spaces count.
        if (field.getText().toString().equals(pin)) {
            // Set before dismiss so the caller sees true as soon as the dialog goes.
            pinSubmitted = true;
            dismiss();
        } else {
            // A wrong entry is cleared so the next try starts empty.
            field.setText("");
            error.setText(IceDescriptions.get("pin", "invalidPinText"));
            error.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the right PIN was submitted. */
    public boolean isPinSubmitted() {
        // Meaningful only after dismissal; before that it is false.
        return pinSubmitted;
    }
}
