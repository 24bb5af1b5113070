/*
 * Runs a dialog where the user picks a date and time. The choice is checked against a start/end
 * window, a lead time in minutes and the guest's checkout date. onCreate builds a
 * DateTimeDeliveryUtils from the fragment arguments, and loadFragment wires the views and
 * pre-selects the first available slot. The date and time popups then change that same helper's
 * selection and window, since the fragment writes its private fields directly. Done validates the
 * selection and either shows a next-day warning, which calls back onDateTimeSelected, or calls it
 * straight away. That method notifies the listener, tracks the choice, opens the store prompt and
 * closes this dialog.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.OnDateTimeSelectedListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalTime;

/**
 * Acts as its own OnDateTimeSelectedListener so the next-day warning dialog can hand the confirmed
 * choice back here.
 */
public class StoreDateTimeDialogFragment extends BaseIceDialogFragment implements OnDateTimeSelectedListener
{
	public static final String TAG = "StoreDateTimeDialogFrag";

	private TextViewPlus dateHeader;
	private TextViewPlus timeHeader;
	private TextViewPlus dateError;
	private TextViewPlus timeError;
	private TextViewPlus date;
	private TextViewPlus time;
	private TextViewPlus description;
	private ButtonPlus done;
	/**
	 * Set by the date popup for dining stores when the chosen day has no menu time; while true,
	 * validDateTime fails at once with a date error whatever the time.
	 */
	private boolean isSelectedDayInvalid = false;

	/**
	 * Shared state for the whole dialog: window bounds, lead time, current selection and the
	 * tomorrow flag, read and written by the listeners below.
	 */
	private DateTimeDeliveryUtils dateTimeUtils;

	/**
	 * Kept from onCreateView because the click listeners inflate their popup layouts later.
	 */
	private LayoutInflater inflater;
	private PopupWindow datePickerPw;
	private PopupWindow timePickerPw;
	private OnDateTimeSelectedListener onDateTimeSelectedListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A null argument bundle leaves leadTime at 0 and both window bounds null, which sends the
		// first-slot search to the cart's menu availability instead.
		dateTimeUtils = new DateTimeDeliveryUtils(getArguments());
	}

	@Override
	protected void setIceDescriptions()
	{
		dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
		timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
		description.setText(IceDescriptions.get("stores", "selectDateTimeText"));
		done.setText(IceDescriptions.get("stores", "doneLabel"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		// The inherited view field returned below is not assigned in this method, so this call is
		// what fills it from the layout.
		super.onCreateView(inflater, R.layout.store_date_time_dialog_fragment_layout);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

		// Tablets get a fixed size from integer resources read as dp; for example, 500 dp on a
		// screen with density 2.0 becomes 1000 px.
		if (Utility.isTabletDevice(this.getActivity()))
		{
			int dialogWidth = this.getActivity().getResources().getInteger(R.integer.store_dialog_width);
			int dialogHeight = this.getActivity().getResources().getInteger(R.integer.store_dialog_height);

			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogWidth,
					getActivity().getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogHeight,
					getActivity().getResources().getDisplayMetrics());

			params.dimAmount = 0.8f;
		}
		else
		// Phone -- fill the screen
		{
			// On phones the window takes the full display size; applyDimension with
			// COMPLEX_UNIT_PX returns the value unchanged, so these are raw screen pixels.
			int screenWidthPx = this.getActivity().getResources().getDisplayMetrics().widthPixels;
			int screenHeightPx = this.getActivity().getResources().getDisplayMetrics().heightPixels;

			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, screenWidthPx,
					getActivity().getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, screenHeightPx,
					getActivity().getResources().getDisplayMetrics());

			// Set amount of dim
			params.dimAmount = 0.8f;
		}

		getDialog().getWindow().setAttributes(params);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Outside taps cannot close the dialog; phones have no close button, so Done is their only
		// way out.
		getDialog().setCanceledOnTouchOutside(false);

		view.setLayoutParams(params);

		return view;
	}

	@Override
	protected void loadFragment()
	{
		// Header
		view.findViewById(R.id.storedatetimedialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

		// Form background
		view.findViewById(R.id.storedatetimedialog_datebg).setBackground(mTheme.rectRoundCornerGradientForm(context));

		// Date
		dateHeader = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_dateheader);
		dateError = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_dateerror);
		date = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_date);
		date.setHintTextColor(mTheme.textHintSelector(context));
		// The text field and its icon share one listener, so either opens the same date popup.
		date.setOnClickListener(dateFieldClickListener);
		((ImageView) view.findViewById(R.id.imgDatePicker)).setOnClickListener(dateFieldClickListener);

		// Time
		view.findViewById(R.id.storedatetimedialog_timebg).setBackground(mTheme.rectRoundCornerGradientForm(context));

		// Time
		timeHeader = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_timeheader);
		timeError = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_timeerror);
		time = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_time);
		time.setHintTextColor(mTheme.textHintSelector(context));
		time.setOnClickListener(timeFiledClickListener);
		((ImageView) view.findViewById(R.id.imgTimePicker)).setOnClickListener(timeFiledClickListener);

		description = (TextViewPlus) view.findViewById(R.id.storedatetimedialog_description);
		done = (ButtonPlus) view.findViewById(R.id.storedatetimedialog_done);

		// Done button
		done.setBackground(mTheme.rectRoundCornerActiveColor(context));
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// valid() already shows any date or time error, so a failing check simply leaves
				// the dialog open.
				if (valid())
				{
					// Compares only the date part against now plus lead time; a later date goes
					// through the warning dialog, which reports back through onDateTimeSelected on
					// this fragment.
					if (dateTimeUtils.isNextDaySelected())
					{
						StoreNextDayWarningDialogFragment nextDayWarningFragment = StoreNextDayWarningDialogFragment.newInstance(dateTimeUtils
								.getSelectedDateTime());
						nextDayWarningFragment.setOnDateTimeSelectedListener(StoreDateTimeDialogFragment.this);
						nextDayWarningFragment.show(((Activity) context).getFragmentManager(), nextDayWarningFragment.getTag());
					}
					else
					{
						// Save date/time
						onDateTimeSelected(dateTimeUtils.selectedDateTime);
					}
				}
			}
		});

		// Only tablets wire the close button; phones instead tint the container around Done.
		if (Utility.isTabletDevice(this.getActivity()))
		{
			// Close
			ImageButton close = (ImageButton) view.findViewById(R.id.storedatetimedialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Close
					dismiss();
				}
			});
		}
		else
		// Phone -- container around done button
		{
			view.findViewById(R.id.storedatetimedialog_donecontainer).setBackground(mTheme.colorHeaderBgGradient(context));
		}

		// Select the first available date
		calculateFirstAvailableDateTime();
	}

	/**
	 * Runs the helper's search and shows the result; with no selection the fields keep their
	 * hints.
	 */
	private void calculateFirstAvailableDateTime()
	{
		dateTimeUtils.calculateFirstAvailableDateTime();
		if (dateTimeUtils.selectedDateTime != null)
		{
			date.setText(IceCalendarManager.printDateWithLocale(dateTimeUtils.selectedDateTime));
			time.setText(IceCalendarManager.printTimeWithLocale(context, dateTimeUtils.selectedDateTime));
		}
	}

	/**
	 * A null selection marks both the date and the time as required; only a non-null selection is
	 * checked against the window, with errors shown.
	 */
	private boolean valid()
	{
		boolean valid = true;

		// May not be null
		if (dateTimeUtils.selectedDateTime == null)
		{
			// Show error
			dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
			dateError.setVisibility(View.VISIBLE);
			valid = false;
		}

		if (dateTimeUtils.selectedDateTime == null)
		{
			timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
			timeError.setVisibility(View.VISIBLE);
			valid = false;
		}

		if (valid)
		{
			valid = validDateTime(dateTimeUtils.selectedDateTime, true);
		}

		return valid;
	}

	/**
	 * showError controls only the window errors; the invalid-day branch shows its date error even
	 * when showError is false.
	 */
	private boolean validDateTime(DateTime selectedDateTime, boolean showError)
	{
		boolean isValid = false;

		if (this.isSelectedDayInvalid)
		{
			dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
			dateError.setVisibility(View.VISIBLE);
			IceLogger.d(TAG, "There was no matched store menu time for the selected day");
			return false;
		}

		// The helper returns INVALID_DATE for missing data or a date past checkout, and
		// INVALID_TIME when the minute of day falls outside the window.
		DateValidationResult validationResult = dateTimeUtils.validate(selectedDateTime);
		IceLogger.d(TAG, "Date validation result = " + validationResult);

		if (showError)
		{
			if (validationResult == DateValidationResult.INVALID_DATE)
			{
				// Show error
				dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
				dateError.setVisibility(View.VISIBLE);
			}
			else if (validationResult == DateValidationResult.INVALID_TIME)
			{
				// Show error
				timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
				timeError.setVisibility(View.VISIBLE);
			}
		}

		// Only VALID counts as a pass; both INVALID results return false.
		if (validationResult == DateValidationResult.VALID)
		{
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Every tap inflates a new focusable popup sized from dp integer resources, and the reference
	 * to it replaces any earlier one in datePickerPw.
	 */
	private View.OnClickListener dateFieldClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Open the date picker with either the selected date or the first
			// available date
			// Open date picker
			View layout = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

			// Calculate width and height
			int popupWidth = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
			int popupHeight = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);

			int popupWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, popupWidth,
					getActivity().getResources().getDisplayMetrics());
			int popupHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, popupHeight,
					getActivity().getResources().getDisplayMetrics());

			// Create the popup window
			datePickerPw = new PopupWindow(layout, popupWidthPixels, popupHeightPixels, true);

			// Change fields
			DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePickerPopupLayout_datePicker);

			// Date
			datePicker.build();

			// If we need to validate against tomorrow, only allow tomorrow and
			// later
			if (dateTimeUtils.validateAgainstTomorrow)
			{
				// When today's window was already over at start-up, the picker's earliest day
				// moves one day later, so today cannot be picked.
				datePicker.firstAvailableDay = datePicker.firstAvailableDay.plusDays(1);
			}

			// Set the date
			if (dateTimeUtils.selectedDateTime != null)
			{
				// Opens on the current selection if there is one; otherwise the picker keeps the
				// day it chose in build().
				datePicker.setDate(dateTimeUtils.selectedDateTime);
			}

			// Outside area
			datePicker.outsideArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					datePickerPw.dismiss();
				}
			});

			// Show the popup window
			datePickerPw.setClippingEnabled(false);
			// Shown centred over the dialog's own view; the dismiss listener is attached right
			// after showing, and the stale date error is hidden at once.
			datePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);

			// Clear errors on dismiss
			datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					dateError.setVisibility(View.INVISIBLE);
				}
			});

			dateError.setVisibility(View.INVISIBLE);

			// The picked day becomes the whole selection, replacing any earlier time. The popup
			// closes, then valid() re-runs so errors show at once.
			datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged()
				{
					// Day has changed. Update
					DateTime selectedDate = datePicker.selectedDate;

					// Save it
					dateTimeUtils.selectedDateTime = selectedDate;

					// Set the text value
					date.setText(IceCalendarManager.printDateWithLocale(selectedDate));

					// Close
					datePickerPw.dismiss();

					// Only dining stores move the window to the picked day; other stores keep
					// their argument window, whose date part validate ignores because it compares
					// minutes of day.
					if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
					{
						// Get the store menu times for the selected day
						StoreMenuTime storeMenuTime = StoreIceActivity.CART.getMenuTime(selectedDate);

						// Check that there is a store menu time for this day
						if (storeMenuTime != null)
						{
							// Start
							LocalTime startTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseLocalTime(storeMenuTime.startTime);

							// The menu's "h:mm a" strings are placed on the picked day; for
							// example, "11:00 AM" to "2:30 PM" gives that day at 11:00 to 14:30.
							dateTimeUtils.startTime = selectedDate.withTime(startTime);

							// End
							LocalTime endTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseLocalTime(storeMenuTime.endTime);

							dateTimeUtils.endTime = selectedDate.withTime(endTime);

							IceLogger.d(TAG, "Setting start and end from menu time");
							IceLogger.d(TAG, "Start: " + IceCalendarManager.printDateTime(dateTimeUtils.startTime));
							IceLogger.d(TAG, "End: " + IceCalendarManager.printDateTime(dateTimeUtils.endTime));

							// A day with a menu time clears any earlier invalid mark and
							// re-enables the time field.
							isSelectedDayInvalid = false;
							time.setEnabled(true);
						}
						else
						{
							// Invalid
							isSelectedDayInvalid = true;
							// With no menu time the time field is locked, and validDateTime keeps
							// failing with a date error until another day is picked.
							time.setEnabled(false);
						}
					}

					// Validate the currently selected day and time
					valid();
				}
			});

		}
	};

	/**
	 * Like the date popup, each tap builds a new popup and replaces timePickerPw.
	 */
	private View.OnClickListener timeFiledClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Open the time picker with either the selected time or the first
			// available time
			// Open time picker
			View layout = inflater.inflate(R.layout.time_picker_popup_layout, null, false);

			// Calculate width and height
			int popupWidth = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
			int popupHeight = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);

			int popupWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, popupWidth,
					getActivity().getResources().getDisplayMetrics());
			int popupHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, popupHeight,
					getActivity().getResources().getDisplayMetrics());

			// Create the popup window
			timePickerPw = new PopupWindow(layout, popupWidthPixels, popupHeightPixels, true);

			// Time
			TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePickerPopupLayout_timePicker);

			// Grab the context
			timePicker.setContext(getActivity());

			// Set the time
			if (dateTimeUtils.selectedDateTime != null)
			{
				timePicker.setTime(dateTimeUtils.selectedDateTime);
				// The picker gets the lead time in both branches; without a selection it opens at
				// now plus the lead time.
				timePicker.leadTime = dateTimeUtils.leadTime;
			}
			else
			// Set it to the first available time (leadtime)
			{
				DateTime firstTime = IceCalendarManager.getTrimmedInstance().plusMinutes(dateTimeUtils.leadTime);
				timePicker.leadTime = dateTimeUtils.leadTime;
				timePicker.setTime(firstTime);
			}

			// Outside area
			timePicker.outsideArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					timePickerPw.dismiss();
				}
			});

			// If set to validate against tomorrow, set the start and end time
			// to tomorrow
			if (dateTimeUtils.validateAgainstTomorrow
					&& DateTimeComparator.getDateOnlyInstance().compare(dateTimeUtils.startTime, IceCalendarManager.getTrimmedInstance()) <= 0)
			{
				IceLogger.d(TAG, "TimePicker to evaluate to tomorrow");
				// The window bounds are shifted a day to match the date the picker is restricted
				// to. This is skipped when the window already carries a later date, as dining
				// menu times do.
				timePicker.restrictedStartTime = dateTimeUtils.startTime.plusDays(1);
				timePicker.restrictedEndTime = dateTimeUtils.endTime.plusDays(1);
			}
			else
			// Same day
			{
				// Here the picker uses the helper's window exactly as stored, dates included.
				timePicker.restrictedStartTime = dateTimeUtils.startTime;
				timePicker.restrictedEndTime = dateTimeUtils.endTime;
			}

			// Must follow the two assignments above, since the picker applies whichever restricted
			// bounds are set at this moment.
			timePicker.setTimeRestrictions();

			// Done button
			timePicker.doneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Validate this time against the current date and times
					boolean isTimeValid = validDateTime(timePicker.dateTime, false);

					// A time outside the window leaves the popup open with no message, because
					// validDateTime was called with showError false.
					if (isTimeValid)
					{
						// Get the new date/time and set it to the globals
						dateTimeUtils.selectedDateTime = timePicker.dateTime;

						// Set the text value
						time.setText(IceCalendarManager.printTimeWithLocale(context, dateTimeUtils.selectedDateTime));

						// Hide error
						timeError.setVisibility(View.INVISIBLE);

						// Dismiss the popup window
						timePickerPw.dismiss();
					}
				}
			});

			// Show the popup window
			timePickerPw.setClippingEnabled(false);
			// Shown before its dismiss listener is attached; the time error is then hidden, as in
			// the date popup.
			timePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);

			// Clear errors on dismiss
			timePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					timeError.setVisibility(View.INVISIBLE);
				}
			});

			timeError.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Passes on the helper's current selection rather than the argument; the two are the same when
	 * the warning dialog supplied getSelectedDateTime.
	 */
	@Override
	public void onDateTimeSelected(DateTime dateTime)
	{
		// Notify
		if (onDateTimeSelectedListener != null)
			onDateTimeSelectedListener.onDateTimeSelected(dateTimeUtils.selectedDateTime);

		// Track
		ActivityAccess.getInstance().onDeliveryTimeSelected(dateTimeUtils.selectedDateTime);

		// Show the store prompt
		StorePromptDialogFragment promptDialog = new StorePromptDialogFragment();
		// The store prompt is shown from the host activity's fragment manager before this dialog
		// dismisses itself.
		promptDialog.show(((Activity) context).getFragmentManager(), promptDialog.getTag());

		// Close this dialog
		dismiss();
	}

	/**
	 * May stay null; then Done still tracks the choice and opens the store prompt, but no listener
	 * is told.
	 */
	public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener onDateTimeSelectedListener)
	{
		this.onDateTimeSelectedListener = onDateTimeSelectedListener;
	}

	/**
	 * INVALID_DATE also covers a missing selection or window, so the date field carries the error
	 * for those cases.
	 */
	public enum DateValidationResult
	{
		VALID, INVALID_DATE, INVALID_TIME
	}

	/**
	 * Holds the time window, lead time and selection apart from the views; its private fields are
	 * read and written directly by the enclosing fragment.
	 */
	public static class DateTimeDeliveryUtils
	{
		/**
		 * Minutes added to now for the earliest allowed time; stays 0 when the arguments are null
		 * or lack the key, since Bundle.getInt defaults to 0.
		 */
		private int leadTime = 0;
		/**
		 * Set only when today's window has ended before now plus lead time; it disables the
		 * lead-time clamp in validate and moves both pickers a day ahead.
		 */
		private boolean validateAgainstTomorrow;
		private DateTime startTime;
		private DateTime endTime;
		private DateTime selectedDateTime;

		/**
		 * Window strings use the "h:mm a" format; only hour and minute are kept and laid onto
		 * today, so "2:30 PM" becomes today at 14:30.
		 */
		public DateTimeDeliveryUtils(Bundle args)
		{
			if (args != null)
			{
				leadTime = args.getInt("leadTime");

				String startTimeStr = args.getString("startTime");
				String endTimeStr = args.getString("endTime");
				DateTime parsedDateTime;

				if (startTimeStr != null)
				{
					IceLogger.d(TAG, "startTime passed in: " + startTimeStr);
					parsedDateTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(startTimeStr);

					// The date will come back wrong, so update it to be today
					// in the correct time
					startTime = IceCalendarManager.getTrimmedInstance();
					startTime = startTime.withHourOfDay(parsedDateTime.getHourOfDay());
					startTime = startTime.withMinuteOfHour(parsedDateTime.getMinuteOfHour());

					IceLogger.d(TAG, "Corrected start: " + IceCalendarManager.printDateTime(startTime));
				}
				if (endTimeStr != null)
				{
					IceLogger.d(TAG, "endTime passed in: " + endTimeStr);
					parsedDateTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(endTimeStr);

					// The date will come back wrong, so update it to be today
					// in the correct time
					endTime = IceCalendarManager.getTrimmedInstance();
					endTime = endTime.withHourOfDay(parsedDateTime.getHourOfDay());
					endTime = endTime.withMinuteOfHour(parsedDateTime.getMinuteOfHour());

					IceLogger.d(TAG, "Corrected end: " + IceCalendarManager.printDateTime(endTime));
				}
			}
		}

		/**
		 * Picks the first slot and may rewrite the window. With both bounds it works inside
		 * today's window, or tomorrow's if today's is over. Otherwise it asks the cart for the
		 * next menu availability.
		 */
		public DateTime calculateFirstAvailableDateTime()
		{
			DateTime firstDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);

			// The time is always pushed to a strictly later five-minute mark: minute 12 adds
			// 5+10-12=3 to give :15, and minute 10 adds 5 to give :15 as well.
			if (startTime != null && endTime != null)
			{
				//@formatter:off
				// Add enough minutes to get us to round to the next 5 minute mark.
				//
				// Since the time restrictions can be internal, then adding the lead time can put us in the middle of a block.
				// E.g: now = 12:55pm
				//		start = 1:00pm
				//		end = 1:05pm
				// With a 15 minute lead time (12:55pm + 15) = 1:10pm becomes an invalid time (1:10 ~not between~ 1:00 and 1:05).
				// So all first available date/times will be in 5 minute blocks
				//@formatter:on
				firstDateTime = firstDateTime.plusMinutes(5 + ((firstDateTime.getMinuteOfHour() / 5) * 5) - firstDateTime.getMinuteOfHour());

				DateTime start = startTime;
				DateTime end = endTime;

				// The window start is raised to the rounded earliest time when it is earlier, so
				// the pre-selection is never before now plus lead time.
				if (start.isBefore(firstDateTime))
				{
					IceLogger.d(TAG, "start is before Now");
					start = firstDateTime;
				}

				IceLogger.d(TAG, "comparing: " + IceCalendarManager.printDateTime(start) + " <= " + IceCalendarManager.printDateTime(end));

				// For example, a rounded 1:15 inside 1:00–3:00 selects 1:15, but with 1:00–1:05
				// the start passes the end and the search moves to tomorrow.
				if (start.getMillis() <= end.getMillis())
				{
					selectedDateTime = start;
				}
				else
				{
					// The rest of today is not valid. Set to tomorrow
					validateAgainstTomorrow = true;
					// Uses the stored window start, not the clamped one, so the pick is tomorrow
					// at the window's opening time.
					selectedDateTime = startTime.plusDays(1);

					// If dining, reset the start and end time
					if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
					{
						// Get the store menu times for the next day
						StoreMenuTime storeMenuTime = StoreIceActivity.CART.getMenuTime(selectedDateTime);

						// Check that there is a store menu time for this day
						if (storeMenuTime != null)
						{
							// Dining windows take tomorrow's menu times, so both bounds move to
							// the next date. The time popup's date check then sees a later date
							// and does not shift them again.
							IceLogger.d(TAG, "Changing start and end time for menu times");

							// Start
							DateTime newStartTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeMenuTime.startTime);
							startTime = startTime.withHourOfDay(newStartTime.getHourOfDay());
							startTime = startTime.withMinuteOfHour(newStartTime.getMinuteOfHour());
							startTime = startTime.plusDays(1);

							// End
							DateTime newEndTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeMenuTime.endTime);
							endTime = endTime.withHourOfDay(newEndTime.getHourOfDay());
							endTime = endTime.withMinuteOfHour(newEndTime.getMinuteOfHour());
							endTime = endTime.plusDays(1);

							// Change the selected date time
							selectedDateTime = selectedDateTime.withHourOfDay(startTime.getHourOfDay());
							selectedDateTime = selectedDateTime.withMinuteOfHour(startTime.getMinuteOfHour());
						}
					}
				}

				// Returned value is also stored in selectedDateTime, which the fragment reads
				// directly.
				return selectedDateTime;
			}
			else
			{
				// Get the first available day/time using the menu availabilities (Dining)
				StoreMenuAvailability availability = StoreIceActivity.CART.getNextMenuAvailability(firstDateTime);

				// Set start and end from the menu availability times
				DateTime localTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(availability.mStoreMenuTime.startTime);
				// Missing bounds start from today and take the menu's hour and minute; no
				// five-minute rounding is applied on this path.
				if (startTime == null)
					startTime = IceCalendarManager.getTrimmedInstance();
				startTime = startTime.withHourOfDay(localTime.getHourOfDay());
				startTime = startTime.withMinuteOfHour(localTime.getMinuteOfHour());

				localTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(availability.mStoreMenuTime.endTime);
				if (endTime == null)
					endTime = IceCalendarManager.getTrimmedInstance();
				endTime = endTime.withHourOfDay(localTime.getHourOfDay());
				endTime = endTime.withMinuteOfHour(localTime.getMinuteOfHour());

				// Set the start and end date times to be the correct days
				availability.mDay = availability.mDay.withHourOfDay(startTime.getHourOfDay());
				availability.mDay = availability.mDay.withMinuteOfHour(startTime.getMinuteOfHour());

				// Both bounds move onto the availability's calendar date, so a menu starting on a
				// later day puts the whole window on that day.
				startTime = startTime.withDayOfMonth(availability.mDay.getDayOfMonth());
				startTime = startTime.withMonthOfYear(availability.mDay.getMonthOfYear());
				startTime = startTime.withYear(availability.mDay.getYear());

				endTime = endTime.withDayOfMonth(availability.mDay.getDayOfMonth());
				endTime = endTime.withMonthOfYear(availability.mDay.getMonthOfYear());
				endTime = endTime.withYear(availability.mDay.getYear());

				selectedDateTime = availability.mDay;
				return selectedDateTime;
			}
		}

		/**
		 * Runs the same checks as validate on the current selection, without touching any view.
		 */
		public boolean isValid()
		{
			return validate(selectedDateTime) == DateValidationResult.VALID;
		}

		/**
		 * Compares calendar dates only; at 11:50 PM with a 15-minute lead, now plus lead is
		 * already tomorrow, so picking tomorrow does not count as next day.
		 */
		public boolean isNextDaySelected()
		{
			DateTime now = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);

			return DateTimeComparator.getDateOnlyInstance().compare(selectedDateTime, now) > 0;
		}

		/**
		 * A missing selection or bound gives INVALID_DATE before any time check.
		 */
		public DateValidationResult validate(DateTime dateTime)
		{
			DateTime leadTimeValidationTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			DateValidationResult validationResult;

			if (dateTime == null || startTime == null || endTime == null)
			{
				return DateValidationResult.INVALID_DATE;
			}
			else
			{
				DateTime start = startTime;
				DateTime end = endTime;

				// The start is raised to now plus lead time only on the normal path; a start on a
				// later date is not before that time, so it stays as it is.
				if (start.isBefore(leadTimeValidationTime) && !validateAgainstTomorrow)
				{
					IceLogger.d(TAG, "Replaced start time");
					start = leadTimeValidationTime;
				}

				IceLogger.d(TAG, "comparing: " + IceCalendarManager.printDateTime(start) + " <= " + IceCalendarManager.printDateTime(dateTime)
						+ " <= " + IceCalendarManager.printDateTime(end));

				// The checkout check uses the date only, so any time on a day after checkout is
				// INVALID_DATE.
				if (DateTimeComparator.getDateOnlyInstance().compare(dateTime, GuestUserInfo.getInstance().checkOutDate) > 0)
				{
					validationResult = DateValidationResult.INVALID_DATE;
				}
				else if (start.getMinuteOfDay() <= dateTime.getMinuteOfDay() && dateTime.getMinuteOfDay() <= end.getMinuteOfDay())
				{
					validationResult = DateValidationResult.VALID;
				}
				else
				{
					validationResult = DateValidationResult.INVALID_TIME;
				}
			}

			return validationResult;
		}

		/**
		 * Read by Done to give the next-day warning dialog the date and time it is confirming.
		 */
		public DateTime getSelectedDateTime()
		{
			return selectedDateTime;
		}
	}
}
