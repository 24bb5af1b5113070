package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;

/**
 * Base of the store's small dialogs (prompt, choices, delivery location, terms, warnings): a title,
 * a message, an optional entry field or list, and a cancel and an OK button. Subclasses fill them
 * in loadFragment and setIceDescriptions; a button left without text is hidden.
 */
public abstract class StoreChoiceDialogFragment extends BaseIceDialogFragment
{
	protected TextViewPlus title;
	protected TextViewPlus message;
	protected EditTextPlus entry;
	protected ListView list;
	protected ButtonPlus cancel;
	protected ButtonPlus ok;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, R.layout.store_choice_dialog_layout);
		// This runs after super.onCreateView, which must already have called loadFragment, because
		// cancel and ok are assigned there. A button whose text is still empty at this point is
		// hidden.
		cancel.setVisibility(cancel.getText().length() == 0 ? View.GONE : View.VISIBLE);
		ok.setVisibility(ok.getText().length() == 0 ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	protected void loadFragment()
	{
		title = (TextViewPlus) view.findViewById(R.id.storechoicedialog_title);
		message = (TextViewPlus) view.findViewById(R.id.storechoicedialog_message);
		entry = (EditTextPlus) view.findViewById(R.id.storechoicedialog_entry);
		list = (ListView) view.findViewById(R.id.storechoicedialog_list);
		cancel = (ButtonPlus) view.findViewById(R.id.storechoicedialog_cancel);
		ok = (ButtonPlus) view.findViewById(R.id.storechoicedialog_ok);
		// By default Cancel only closes the dialog. loadChoices runs next and may replace this
		// listener.
		cancel.setOnClickListener(v -> dismiss());
		loadChoices();
	}

	/** Fills the views and sets the OK button's (and the list's) listeners. */
	protected abstract void loadChoices();
}
