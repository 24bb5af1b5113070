/*
 * Shows the location cached under "deliveryLocation" with the remembered page's texts. Confirming
 * puts it into the cart and opens the cart prompt; declining opens the location capture dialog
 * instead.
 */
package com.tornelia.icedroidplus.core.fragments;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteLocationRemembered;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Offers the delivery location of the guest's last order (kept for four hours); declining asks
 * for a new one.
 */
public class StoreRemoteDeliveryLocationRememberedDialogFragment extends StoreChoiceDialogFragment
{
	private String remembered;

	@Override
	protected void loadChoices()
	{
		remembered = IceCache.get(context, "deliveryLocation", "");
		ok.setOnClickListener(v -> {
			StoreIceActivity.CART.deliverLocation = remembered;
			StorePromptDialogFragment prompt = new StorePromptDialogFragment();
			prompt.show(getActivity().getFragmentManager(), "StorePromptDialogFragment");
			dismiss();
		});
		// Replaces the base class's cancel listener, which only dismissed, so declining leads on
		// to a new capture instead of just closing.
		cancel.setOnClickListener(v -> {
			StoreRemoteDeliveryLocationDialogFragment capture = new StoreRemoteDeliveryLocationDialogFragment();
			capture.show(getActivity().getFragmentManager(), "StoreRemoteDeliveryLocationDialogFragment");
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		StoreRemoteLocationRemembered page = StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered;
		title.setText(page.title);
		// Reads the field set in loadChoices, so loadChoices must have run first, or this line
		// shows "null".
		message.setText(page.detail + "\n" + remembered);
		cancel.setText(page.cancelAction);
		ok.setText(IceDescriptions.get("stores", "confirmLabel"));
	}
}
