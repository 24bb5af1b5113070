/*
 * Shows the store's terms text from StoreIceActivity.STORE_INFO under the terms title, with one
 * done button that closes the dialog; the cancel button gets no text and is hidden.
 */
package com.tornelia.icedroidplus.core.fragments;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The store's terms and conditions, as the store information gives them.
 */
public class TermsAndConditionsDialogFragment extends StoreChoiceDialogFragment
{
	@Override
	protected void loadChoices()
	{
		message.setText(StoreIceActivity.STORE_INFO.termsAndConditions);
		ok.setOnClickListener(v -> dismiss());
	}

	@Override
	protected void setIceDescriptions()
	{
		title.setText(IceDescriptions.get("stores", "viewTermsLabel"));
		ok.setText(IceDescriptions.get("stores", "doneLabel"));
	}
}
