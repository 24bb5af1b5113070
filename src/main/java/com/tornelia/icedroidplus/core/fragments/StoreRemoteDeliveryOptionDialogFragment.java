/*
 * Lists the delivery options of the selection page in StoreIceActivity.STORE_DELIVERY_INFO.
 * Tapping one stores its id in the cart and opens the next dialog. The OK button gets no text and
 * is hidden, so a tap is the only way on.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.widget.ArrayAdapter;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliverySelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Where should the order go (e.g. the room or poolside)? A remote option then asks for the spot.
 */
public class StoreRemoteDeliveryOptionDialogFragment extends StoreChoiceDialogFragment
{
	@Override
	protected void loadChoices()
	{
		final StoreRemoteDeliverySelection selection = StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection;
		List<String> labels = new ArrayList<>();
		// An option with a detail shows it on a second line of its row.
		for (StoreRemoteDeliveryOption option : selection.options)
		{ labels.add(option.detail.isEmpty() ? option.label : option.label + "\n" + option.detail); }
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener((parent, row, position, id) -> {
			StoreRemoteDeliveryOption option = selection.options.get(position);
			StoreIceActivity.CART.deliveryOption = option.id;
			// Any location left from an earlier choice is cleared, so only the location dialog can
			// set a new one.
			StoreIceActivity.CART.deliverLocation = "";
			// Only an id of "poolside", in any case, asks for the spot; every other option goes
			// straight to the cart prompt.
			StoreChoiceDialogFragment next = option.id.equalsIgnoreCase("poolside")
					? new StoreRemoteDeliveryLocationDialogFragment() : new StorePromptDialogFragment();
			next.show(getActivity().getFragmentManager(), next.getClass().getSimpleName());
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		StoreRemoteDeliverySelection selection = StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection;
		title.setText(selection.title);
		message.setText(selection.detail);
		cancel.setText(selection.cancelAction);
	}
}
