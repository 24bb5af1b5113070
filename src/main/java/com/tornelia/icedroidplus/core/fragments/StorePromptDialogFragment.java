package com.tornelia.icedroidplus.core.fragments;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Shown once an item is in the cart (or its delivery is settled): keep shopping, or open the cart.
 */
public class StorePromptDialogFragment extends StoreChoiceDialogFragment
{
	@Override
	protected void loadChoices()
	{
		ok.setOnClickListener(v -> {
			StoreOrderDialogFragment order = new StoreOrderDialogFragment();
			// The order dialog is shown through the activity's fragment manager, and then this
			// dialog is dismissed.
			order.show(getActivity().getFragmentManager(), "StoreOrderDialogFragment");
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		title.setText(IceDescriptions.get("stores", "itemAddedTitle"));
		message.setText(IceDescriptions.get("stores", "itemAddedText"));
		// Cancel keeps the base listener, which only closes the dialog.
		cancel.setText(IceDescriptions.get("stores", "continueShoppingLabel"));
		ok.setText(IceDescriptions.get("stores", "viewOrderLabel"));
	}
}
