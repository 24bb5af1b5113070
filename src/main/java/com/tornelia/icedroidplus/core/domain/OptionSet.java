package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of modifiers of a store item (e.g. "Side dish"), of which the guest picks between
 * minimumModifiers and maximumModifiers (0 = no upper limit).
 */
public class OptionSet implements Parcelable
{
	public static final String TAG = "OptionSet";

	public String id;
	public String name;
	public int minimumModifiers;
	public int maximumModifiers;
	public List<OptionSetModifier> modifiers = new ArrayList<OptionSetModifier>();

	public OptionSet()
	{ }

	protected OptionSet(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		minimumModifiers = in.readInt();
		maximumModifiers = in.readInt();
		// Replaces the initial list. The read order must match writeToParcel.
		modifiers = in.createTypedArrayList(OptionSetModifier.CREATOR);
	}

	/**
	 * Parse the option sets of one item.
	 *
	 * @param jsonStr	JSON array string
	 * @param type		store type the item belongs to (every type sends the same keys)
	 * @return option sets, empty on a parsing failure
	 */
	public static List<OptionSet> parseJsonList(String jsonStr, StoreType type)
	{
		try
		{ return parseJsonArray(new JSONArray(jsonStr)); }
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failure", e); }
		// Any bad set or modifier makes parseJsonArray throw, so the whole list is dropped, not
		// just the bad entry.
		return new ArrayList<OptionSet>();
	}

	static List<OptionSet> parseJsonArray(JSONArray array) throws JSONException
	{
		List<OptionSet> sets = new ArrayList<OptionSet>();
		for (int i = 0; i < array.length(); i += 1)
		{
			JSONObject json = array.getJSONObject(i);
			OptionSet set = new OptionSet();
			// OptionSetId, OptionSetName and Modifiers are required and throw when missing. A
			// missing count becomes 0, and a maximum of 0 means no upper limit.
			set.id = json.getString("OptionSetId");
			set.name = json.getString("OptionSetName");
			set.minimumModifiers = json.optInt("MinimumModifiers");
			set.maximumModifiers = json.optInt("MaximumModifiers");
			JSONArray modifiers = json.getJSONArray("Modifiers");
			for (int m = 0; m < modifiers.length(); m += 1)
			{ set.modifiers.add(OptionSetModifier.parseJson(modifiers.getJSONObject(m))); }
			sets.add(set);
		}
		return sets;
	}

	/** A positive id for the set's field view. */
	public int getIdHash()
	{ return (TAG + id).hashCode() & 0x7FFFFFFF; }

	/** Price of the selected modifiers, with the option sets they open. */
	public Money getModifierTotalPrice()
	{
		Money total = new Money();
		for (OptionSetModifier modifier : modifiers)
		{
			if (modifier.selected)
			{
				// Nested sets count only under a selected modifier. A selected modifier at 2.00
				// whose nested selected choice costs 0.50 adds 2.50. Under an unselected modifier,
				// nothing counts.
				total.value = total.add(modifier.price);
				for (OptionSet nested : modifier.modifierOptionSets)
				{ total.value = total.add(nested.getModifierTotalPrice()); }
			}
		}
		return total;
	}

	/** Tax of the selected modifiers, with the option sets they open. */
	public Money getModifierTotalTax()
	{
		Money total = new Money();
		for (OptionSetModifier modifier : modifiers)
		{
			if (modifier.selected)
			{
				// The same walk as getModifierTotalPrice, so a tax is included exactly when its
				// price would be.
				total.value = total.add(modifier.tax);
				for (OptionSet nested : modifier.modifierOptionSets)
				{ total.value = total.add(nested.getModifierTotalTax()); }
			}
		}
		return total;
	}

	/**
	 * Clone.
	 *
	 * @param keepSelection	whether the chosen modifiers stay chosen in the copy
	 * @return clone of the set
	 */
	public OptionSet clone(boolean keepSelection)
	{
		// A deep copy: every modifier and nested set is cloned. With keepSelection false,
		// selection is cleared at every level.
		OptionSet set = new OptionSet();
		set.id = id;
		set.name = name;
		set.minimumModifiers = minimumModifiers;
		set.maximumModifiers = maximumModifiers;
		for (OptionSetModifier each : modifiers)
		{ set.modifiers.add(each.clone(keepSelection)); }
		return set;
	}

	public int describeContents()
	{ return 0; }

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(id);
		out.writeString(name);
		out.writeInt(minimumModifiers);
		out.writeInt(maximumModifiers);
		out.writeTypedList(modifiers);
	}

	public static final Parcelable.Creator<OptionSet> CREATOR = new Parcelable.Creator<OptionSet>()
	{
		public OptionSet createFromParcel(Parcel in)
		{ return new OptionSet(in); }

		public OptionSet[] newArray(int size)
		{ return new OptionSet[size]; }
	};
}
