/*
 * Shows the times from the "availability" argument as one list row each, under the name of the
 * "storeItem" argument. Tapping a row passes that time to the listener and closes the dialog. The
 * dismiss button closes it without a choice. The OK button gets no text, so the base class hides
 * it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.widget.ArrayAdapter;

import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Offers the free times the spa gave back when the chosen time could not be booked.
 */
public class StoreItemAvailabilityDialogFragment extends StoreChoiceDialogFragment
{
	public interface OnAvailableTimeSelectedListener
	{
		void onAvailableTimeSelected(DateTime dateTime);
	}

	/**
	 * Null until set; a tap still closes the dialog without it.
	 */
	private OnAvailableTimeSelectedListener onAvailableTimeSelectedListener;

	public void setOnAvailableTimeSelectedListener(OnAvailableTimeSelectedListener listener)
	{ onAvailableTimeSelectedListener = listener; }

	@Override
	protected void loadChoices()
	{
		StoreItem item = getArguments().getParcelable("storeItem");
		final StoreItemAvailability availability = getArguments().getParcelable("availability");
		title.setText(item.name);

		// Rows are built in the order of availableTimes, so a row's position is also the index of
		// its time: tapping row 1 of three sends availableTimes.get(1).
		List<String> times = new ArrayList<>();
		for (DateTime each : availability.availableTimes)
		{ times.add(IceCalendarManager.printDateWithLocale(each) + " " + IceCalendarManager.printTimeWithLocale(context, each)); }
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, times));
		list.setOnItemClickListener((parent, row, position, id) -> {
			if (onAvailableTimeSelectedListener != null)
				onAvailableTimeSelectedListener.onAvailableTimeSelected(availability.availableTimes.get(position));
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		message.setText(IceDescriptions.get("stores", "timeUnavailableText"));
		cancel.setText(IceDescriptions.get("stores", "dismissLabel"));
	}
}
