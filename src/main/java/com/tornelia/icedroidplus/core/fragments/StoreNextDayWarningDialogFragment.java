/*
 * Warns about the delivery time passed to newInstance, adding its date and time after the warning
 * text. Confirming closes the dialog and hands that same time to the listener; dismissing only
 * closes it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.OnDateTimeSelectedListener;

import org.joda.time.DateTime;

/**
 * Warns that the chosen delivery falls on a later day; confirming passes the time on.
 */
public class StoreNextDayWarningDialogFragment extends StoreChoiceDialogFragment
{
	private OnDateTimeSelectedListener onDateTimeSelectedListener;

	public static StoreNextDayWarningDialogFragment newInstance(DateTime dateTime)
	{
		StoreNextDayWarningDialogFragment fragment = new StoreNextDayWarningDialogFragment();
		Bundle args = new Bundle();
		// Joda's DateTime is Serializable, so it goes into the arguments as is, and loadChoices
		// casts it back under the same key.
		args.putSerializable("dateTime", dateTime);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener listener)
	{ onDateTimeSelectedListener = listener; }

	@Override
	protected void loadChoices()
	{
		final DateTime dateTime = (DateTime) getArguments().getSerializable("dateTime");
		message.setText(IceDescriptions.get("stores", "nextDayWarningText") + " "
				+ IceCalendarManager.printDateWithLocale(dateTime) + " " + IceCalendarManager.printTimeWithLocale(context, dateTime));
		ok.setOnClickListener(v -> {
			// Closing is requested before the listener runs; with no listener set, confirming only
			// closes the dialog.
			dismiss();
			if (onDateTimeSelectedListener != null)
				onDateTimeSelectedListener.onDateTimeSelected(dateTime);
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		cancel.setText(IceDescriptions.get("stores", "dismissLabel"));
		ok.setText(IceDescriptions.get("stores", "confirmLabel"));
	}
}
