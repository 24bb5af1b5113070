package com.tornelia.icedroidplus.core.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * An implementation of the DialogFragment class that is intended to be a
 * landing page for Ice-related alerts, notifications, and other messages that
 * require the user to act on them before continuing.
 */
public class IceModalDialogCompat extends DialogFragment {
	/**
	 * Shares its tag with IceModalDialog, so the two cannot be told apart by tag in one fragment
	 * manager.
	 */
	public static final String TAG = "IceModalDialog";
	/**
	 * Settings are held only in fields and are not saved to the bundle, so a recreated fragment
	 * shows no title, message or buttons.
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

		// Same as IceModalDialog except for the modern property theme and the androidx base class.
		setStyle(DialogFragment.STYLE_NO_FRAME,
				IceThemeUtils.modernPropertyTheme);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root's own layout params are discarded and replaced
		// below.
		View view = inflater.inflate(R.layout.ice_modal_dialog_layout, null);

		FragmentActivity activity = getActivity();

		// Dim the content behind the dialog
		WindowManager.LayoutParams wlmp = getDialog().getWindow()
				.getAttributes();
		// The dim level is half strength, and it only applies because FLAG_DIM_BEHIND is added
		// next.
		wlmp.dimAmount = 0.5f;
		getDialog().getWindow().setAttributes(wlmp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Outside touches are ignored, so the dialog closes only through its buttons or the
		// listeners they call.
		getDialog().setCanceledOnTouchOutside(false);
		// The root view shares this window params object rather than a copy.
		view.setLayoutParams(wlmp);

		// A transparent background keeps the window from drawing a frame behind the layout.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(0x00000000));

		// Set every time; a null listener simply leaves the hidden settings view with no action.
		view.findViewById(R.id.icemodaldialog_hiddensettings)
			.setOnClickListener(hiddenSettingsClick);

		// Text views and buttons stay in their layout default state unless their value is non-null
		// and non-empty.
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

		// A button is shown only when it has a label; its listener may still be null.
		if (!Utility.isStringNullOrEmpty(grayLabel)) {
			Button grayButton = (Button) view.findViewById(R.id.icemodaldialog_gray);
			grayButton.setBackground(mTheme.buttonBgPressedSelector(activity));
			// Only the gray button receives a themed text-colour selector.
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
