package com.tornelia.icedroidplus.core.fragments;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.domain.StoreRemoteLocationCapture;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks where exactly a remote (poolside) order goes: an area from the capture page's options and
 * the spot typed in (e.g. a chair number). Saving sets the cart's delivery location.
 */
public class StoreRemoteDeliveryLocationDialogFragment extends StoreChoiceDialogFragment
{
	@Override
	protected void loadChoices()
	{
		final StoreRemoteLocationCapture capture = StoreIceActivity.STORE_DELIVERY_INFO.locationCapture;
		List<String> labels = new ArrayList<>();
		for (StoreRemoteDeliveryOption option : capture.options)
		{ labels.add(option.label); }
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, labels));
		list.setOnItemClickListener((parent, row, position, id) -> entry.setHint(capture.options.get(position).hint));
		if (!labels.isEmpty())
		{
			list.setItemChecked(0, true);
			entry.setHint(capture.options.get(0).hint);
		}
		entry.setVisibility(View.VISIBLE);

		ok.setOnClickListener(v -> {
			String spot = entry.getText().toString().trim();
			if (spot.isEmpty())
			{
				entry.setError(IceDescriptions.get("stores", "requiredLabel"));
				return;
			}
			int area = list.getCheckedItemPosition();
			StoreIceActivity.CART.deliverLocation = area < 0 ? spot : capture.options.get(area).label + " " + spot;
			StorePromptDialogFragment prompt = new StorePromptDialogFragment();
			prompt.show(getActivity().getFragmentManager(), "StorePromptDialogFragment");
			dismiss();
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		StoreRemoteLocationCapture capture = StoreIceActivity.STORE_DELIVERY_INFO.locationCapture;
		title.setText(capture.title);
		message.setText(capture.detail);
		cancel.setText(capture.cancelAction);
		ok.setText(capture.saveAction);
	}
}
