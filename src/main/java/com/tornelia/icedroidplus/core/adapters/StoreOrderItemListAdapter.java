/*
 * Shows the cart's items, one row each, with quantity, name and total price. The removable flag
 * shows or hides the remove button, which takes the item out of the shared cart. The editable flag
 * makes a tap open the item's detail dialog. When that dialog reports a change, the cart is told
 * about it and this list redraws.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.List;

/**
 * The cart's rows: quantity, name and price of each item. A removable row has a remove button;
 * tapping an editable row reopens the item's detail dialog to change it in place.
 */
public class StoreOrderItemListAdapter extends BaseAdapter
{
	private final Activity activity;
	private final List<StoreItem> items;
	/**
	 * Decides only whether the remove button is visible. Its click listener is set either way.
	 */
	private final boolean removable;
	/**
	 * When false, taps on a row do nothing.
	 */
	private final boolean editable;

	public StoreOrderItemListAdapter(Activity activity, List<StoreItem> items, boolean removable, boolean editable)
	{
		this.activity = activity;
		this.items = items;
		this.removable = removable;
		this.editable = editable;
	}

	@Override
	public int getCount()
	{ return items.size(); }

	@Override
	public StoreItem getItem(int position)
	{ return items.get(position); }

	@Override
	public long getItemId(int position)
	{ return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when there is one, so every view in it must be set again below.
		View row = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.store_order_item_row_layout, parent, false);
		final StoreItem item = items.get(position);
		((TextView) row.findViewById(R.id.storeorderitem_name)).setText(item.quantity + " x " + item.name);
		((TextView) row.findViewById(R.id.storeorderitem_price)).setText(item.getItemTotalPrice().value.signum() > 0
				? item.getItemTotalPrice().toCurrencyString() : IceDescriptions.get("currency", "complimentaryItemLabel"));
		TextView remove = (TextView) row.findViewById(R.id.storeorderitem_remove);
		remove.setVisibility(removable ? View.VISIBLE : View.GONE);
		remove.setText(IceDescriptions.get("stores", "removeLabel"));
		// The listener is reset on every call so that a recycled row removes its current item, not
		// the one it showed before.
		remove.setOnClickListener(v -> StoreIceActivity.CART.removeItem(item));
		// Setting null for a read-only row clears any tap listener a recycled row carried from an
		// editable one.
		row.setOnClickListener(!editable ? null : v -> {
			Bundle args = new Bundle();
			args.putParcelable("item", item);
			// The "edit" flag together with the item asks the dialog to change this item rather
			// than add a new one.
			args.putBoolean("edit", true);
			args.putString("title", item.name);
			StoreItemDetailDialogFragment detail = new StoreItemDetailDialogFragment();
			detail.setArguments(args);
			// After an update, the cart is told about the changed item and the rows redraw, so the
			// new quantity and price show.
			detail.setOnStoreItemUpdatedListener(() -> {
				StoreIceActivity.CART.notifyItemsChanged(item, false, false);
				notifyDataSetChanged();
			});
			// Uses the activity's platform fragment manager, not a support one.
			detail.show(activity.getFragmentManager(), "StoreItemDetailDialogFragment");
		});
		return row;
	}
}
