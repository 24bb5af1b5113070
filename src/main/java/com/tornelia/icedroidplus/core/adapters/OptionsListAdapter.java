package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts an options picker offers; the one equal to the current selection is marked.
 */
public class OptionsListAdapter extends BaseAdapter
{
	private final Context context;
	private final List<String> options;
	private final int selectedPosition;

	public OptionsListAdapter(Context context, List<String> options, String currentSelection)
	{
		this.context = context;
		// A null list becomes an empty one, so getCount() is 0 and getItem() is never reached.
		this.options = options != null ? options : new ArrayList<String>();
		// Matches by equals; with duplicates the first wins, and a null or unknown selection gives
		// -1, so no row is marked.
		this.selectedPosition = this.options.indexOf(currentSelection);
	}

	/** Position of the current selection, or -1 when it is none of the options. */
	public int getSelectedPosition()
	{ return selectedPosition; }

	@Override
	public int getCount()
	{ return options.size(); }

	@Override
	public String getItem(int position)
	{ return options.get(position); }

	@Override
	public long getItemId(int position)
	{ return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast holds because simple_list_item_1's root view is a TextView.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		row.setText(options.get(position));
		// Set on every bind so a recycled row doesn't keep an earlier row's mark.
		row.setActivated(position == selectedPosition);
		return row;
	}
}
