/*
 * Lists the modifiers of the "optionSet" argument, with those already selected checked, and on OK
 * writes each row's checked state into its modifier's selected flag. Too many checks keep the
 * dialog open. Otherwise each option set of a newly picked modifier opens in its own dialog of
 * this kind, with the same title and listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the modifiers of one option set (a single choice when at most one may be picked). It
 * changes the OptionSet it was given; the option sets that a picked modifier opens are asked next.
 */
public class StoreOptionSelectionDialogFragment extends StoreChoiceDialogFragment
{
	public interface OnOptionSetCompletedListener
	{
		void onOptionSetCompleted();
	}

	private OnOptionSetCompletedListener onOptionSetCompletedListener;

	public void setOnOptionSetCompletedListener(OnOptionSetCompletedListener listener)
	{ onOptionSetCompletedListener = listener; }

	@Override
	protected void loadChoices()
	{
		final OptionSet optionSet = getArguments().getParcelable("optionSet");
		title.setText(getArguments().getString("title"));
		message.setText(optionSet.name);

		// A maximum of one gives radio rows; any other maximum, 0 included, gives check rows.
		boolean single = optionSet.maximumModifiers == 1;
		List<String> names = new ArrayList<>();
		for (OptionSetModifier modifier : optionSet.modifiers)
		{ names.add(modifier.price.value.signum() > 0 ? modifier.name + " - " + modifier.price.toCurrencyString() : modifier.name); }
		list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(context,
				single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, names));
		// Rows follow the order of modifiers, so index i is the same modifier in the list and in
		// optionSet.modifiers.
		for (int i = 0; i < names.size(); i += 1)
		{ list.setItemChecked(i, optionSet.modifiers.get(i).selected); }

		ok.setOnClickListener(v -> {
			int checked = 0;
			for (int i = 0; i < names.size(); i += 1)
			{ checked += list.isItemChecked(i) ? 1 : 0; }
			// Take a maximum of 2 with three rows checked: the message turns into the invalid note
			// and nothing is saved. A maximum of 0 skips this check and sets no limit.
			if (optionSet.maximumModifiers > 0 && checked > optionSet.maximumModifiers)
			{
				message.setText(optionSet.name + ": " + IceDescriptions.get("stores", "invalidLabel"));
				return;
			}
			for (int i = 0; i < names.size(); i += 1)
			{
				OptionSetModifier modifier = optionSet.modifiers.get(i);
				// Only a change from unchecked to checked opens nested sets, so a modifier that
				// was selected and stays checked asks nothing again.
				boolean newlySelected = list.isItemChecked(i) && !modifier.selected;
				modifier.selected = list.isItemChecked(i);
				for (OptionSet nested : newlySelected ? modifier.modifierOptionSets : new ArrayList<OptionSet>())
				{
					StoreOptionSelectionDialogFragment next = new StoreOptionSelectionDialogFragment();
					Bundle args = new Bundle();
					args.putParcelable("optionSet", nested);
					args.putString("title", getArguments().getString("title"));
					next.setArguments(args);
					next.setOnOptionSetCompletedListener(onOptionSetCompletedListener);
					next.show(getFragmentManager(), "StoreOptionSelectionDialogFragment");
				}
			}
			// This runs right after the nested dialogs are shown, before they are answered; each
			// nested dialog calls the same listener again when it is done.
			if (onOptionSetCompletedListener != null)
				onOptionSetCompletedListener.onOptionSetCompleted();
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		cancel.setText(IceDescriptions.get("stores", "dismissLabel"));
		ok.setText(IceDescriptions.get("stores", "doneLabel"));
	}
}
