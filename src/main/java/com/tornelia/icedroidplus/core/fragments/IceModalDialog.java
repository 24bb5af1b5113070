package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * An implementation of the DialogFragment class that is intended to be a
 * landing page for Ice-related alerts, notifications, and other messages that
 * require the user to act on them before continuing.
 */
public class IceModalDialog extends DialogFragment {
	/**
	 * Both this class and IceModalDialogCompat use this tag, so lookups by tag match either one.
	 */
	public static final String TAG = "IceModalDialog";
	/**
	 * All configuration lives in plain fields, not arguments, so it is lost if the system
	 * recreates the fragment and onCreateView then sees nulls.
	 */
	private String titleValue;
	private String messageValue;
	private String grayLabel;
	private OnClickListener grayClick;
	private String redLabel;
	private OnClickListener redClick;
	private String actionLabel;
	private OnClickListener actionClick;
	private OnClickListener hiddenSettingsClick;
	private IceThemeUtils mTheme = new IceThemeUtils();

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Frameless style with the property theme; the window chrome comes only from the inflated
		// layout and the transparent background set below.
		setStyle(DialogFragment.STYLE_NO_FRAME,
				IceThemeUtils.propertyTheme);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's root params are ignored until the window
		// params are applied below.
		View view = inflater.inflate(R.layout.ice_modal_dialog_layout, null);

		Activity activity = getActivity();

		// Dim the content behind the dialog
		WindowManager.LayoutParams wlmp = getDialog().getWindow()
				.getAttributes();
		// Half-strength dim; FLAG_DIM_BEHIND must also be set for dimAmount to take effect.
		wlmp.dimAmount = 0.5f;
		getDialog().getWindow().setAttributes(wlmp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The user must press a button to dismiss the dialog; a touch outside does nothing.
		getDialog().setCanceledOnTouchOutside(false);
		// The same params object is attached to the root view, so later edits to either affect
		// both.
		view.setLayoutParams(wlmp);

		// A fully transparent window background lets the layout's own shape show without a default
		// frame.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(0x00000000));

		// Always wired, even when no listener was set; a null listener leaves the view with no
		// click action.
		view.findViewById(R.id.icemodaldialog_hiddensettings)
			.setOnClickListener(hiddenSettingsClick);

		// Views start hidden in the layout and are shown only for non-null, non-empty values; an
		// empty title keeps the title view hidden.
		if (!Utility.isStringNullOrEmpty(titleValue)) {
			TextView title = (TextView) view.findViewById(R.id.icemodaldialog_title);
			title.setText(titleValue);
			title.setVisibility(View.VISIBLE);
		}

		if (!Utility.isStringNullOrEmpty(messageValue)) {
			TextView message = (TextView) view.findViewById(R.id.icemodaldialog_message);
			message.setText(messageValue);
			message.setVisibility(View.VISIBLE);
		}

		// A button with no label stays hidden even if its listener was set, and a label with no
		// listener shows a button that does nothing.
		if (!Utility.isStringNullOrEmpty(grayLabel)) {
			Button grayButton = (Button) view.findViewById(R.id.icemodaldialog_gray);
			grayButton.setBackground(mTheme.buttonBgPressedSelector(activity));
			// Only the gray button gets a themed text-colour selector; the red and action buttons
			// keep the layout's text colour.
			grayButton.setTextColor(mTheme.buttonTextPressedSelector(activity));
			grayButton.setText(grayLabel);
			grayButton.setOnClickListener(grayClick);
			grayButton.setVisibility(View.VISIBLE);
		}
		
		if (!Utility.isStringNullOrEmpty(redLabel)) {
			Button redButton = (Button) view.findViewById(R.id.icemodaldialog_red);
			redButton.setBackground(mTheme.buttonRedBgPressedSelector(activity));
			redButton.setText(redLabel);
			redButton.setOnClickListener(redClick);
			redButton.setVisibility(View.VISIBLE);
		}
		
		if (!Utility.isStringNullOrEmpty(actionLabel)) {
			Button actionButton = (Button) view.findViewById(R.id.icemodaldialog_action);
			actionButton.setBackground(mTheme.buttonBgPressedSelector(activity));
			actionButton.setText(actionLabel);
			actionButton.setOnClickListener(actionClick);
			actionButton.setVisibility(View.VISIBLE);
		}

		return view;

	}

	/**
	 * If desired, sets the click-listener for the hidden settings button located in the dialog.
	 *
	 * @param hiddenSettingsClickListener - {@link OnClickListener}
	 */
	public void setOnHiddenSettingsClickListener (OnClickListener hiddenSettingsClickListener) {
		this.hiddenSettingsClick = hiddenSettingsClickListener;
	}

	/**
	 * Sets the title that will be displayed in the dialog.
	 * @param titleValue - {@link String}
	 */
	public void setTitle(String titleValue) {
		this.titleValue = titleValue;
	}
	
	/**
	 * Sets the message that will be displayed in the dialog.
	 * @param messageValue - {@link String}
	 */
	public void setMessage(String messageValue) {
		this.messageValue = messageValue;
	}

	/**
	 * Sets the label shown on the gray dialog button.
	 * @param label - {@link String}
	 */
	public void setGrayButton(String label) {
		this.grayLabel = label;
	}

	/**
	 * Sets the click listener for the gray button.
	 * @param listener Click listener to be assigned to the gray dialog button.
	 */
	public void setGrayButtonClickListener(OnClickListener listener) {
		this.grayClick = listener;
	}

	/**
	 * Sets the label shown on the red dialog button.
	 * @param label - {@link String}
	 */
	public void setRedButton(String label) {
		this.redLabel = label;
	}

	/**
	 * Sets the click listener for the red button.
	 * @param listener Click listener to be assigned to the red dialog button.
	 */
	public void setRedButtonClickListener(OnClickListener listener) {
		this.redClick = listener;
	}

	/**
	 * Sets the label shown on the action dialog button.
	 * @param label - {@link String}
	 */
	public void setActionButton(String label) {
		this.actionLabel = label;
	}

	/**
	 * Sets the click listener for the action button.
	 * @param listener Click listener to be assigned to the action dialog button.
	 */
	public void setActionListener(OnClickListener listener) {
		this.actionClick = listener;
	}

}
