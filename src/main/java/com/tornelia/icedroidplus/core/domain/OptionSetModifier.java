/*
 * One choice inside an option set, parsed from the store's JSON, deep-copyable and parcelable.
 * Through modifierOptionSets and OptionSet it forms a tree, and parseJson, clone and the parcel
 * code all recurse through OptionSet. selected is never read from JSON, so parsed modifiers start
 * unchosen.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of an option set (e.g. "Medium rare"), with its price and tax and the option sets
 * that open when it is chosen.
 */
public class OptionSetModifier implements Parcelable
{
	public String id;
	public String name;
	/**
	 * Both amounts start as Money objects, so a new modifier never has a null price or tax.
	 */
	public Money price = new Money();
	public Money tax = new Money();
	public boolean selected;
	public List<OptionSet> modifierOptionSets = new ArrayList<OptionSet>();

	public OptionSetModifier()
	{ }

	protected OptionSetModifier(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		// Each amount travels as its toExactString text and is rebuilt through the String
		// constructor, so both sides must keep using that pair.
		price = new Money(in.readString());
		tax = new Money(in.readString());
		selected = in.readInt() == 1;
		// Nested sets are read after the flags, matching the order writeToParcel writes them.
		modifierOptionSets = in.createTypedArrayList(OptionSet.CREATOR);
	}

	static OptionSetModifier parseJson(JSONObject json) throws JSONException
	{
		OptionSetModifier modifier = new OptionSetModifier();
		// ModifierId and ModifierName are required; a missing one throws JSONException up through
		// OptionSet.parseJsonArray. Price and Tax are optional.
		modifier.id = json.getString("ModifierId");
		modifier.name = json.getString("ModifierName");
		modifier.price = new Money(json.optString("Price"));
		modifier.tax = new Money(json.optString("Tax"));
		// Without OptionSets the modifier keeps its empty list, so the recursive totals and clones
		// stop here.
		if (json.has("OptionSets"))
			modifier.modifierOptionSets = OptionSet.parseJsonArray(json.getJSONArray("OptionSets"));
		return modifier;
	}

	public OptionSetModifier clone(boolean keepSelection)
	{
		OptionSetModifier modifier = new OptionSetModifier();
		modifier.id = id;
		modifier.name = name;
		// Separate Money objects, so assigning the copy's value field leaves the original
		// untouched.
		modifier.price = new Money(price.value);
		modifier.tax = new Money(tax.value);
		// The copy is chosen only when keepSelection is true and the original was chosen; nested
		// sets get the same flag, so clearing reaches the whole tree.
		modifier.selected = keepSelection && selected;
		for (OptionSet each : modifierOptionSets)
		{ modifier.modifierOptionSets.add(each.clone(keepSelection)); }
		return modifier;
	}

	public int describeContents()
	{ return 0; }

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(id);
		out.writeString(name);
		out.writeString(price.toExactString());
		out.writeString(tax.toExactString());
		out.writeInt(selected ? 1 : 0);
		out.writeTypedList(modifierOptionSets);
	}

	public static final Parcelable.Creator<OptionSetModifier> CREATOR = new Parcelable.Creator<OptionSetModifier>()
	{
		public OptionSetModifier createFromParcel(Parcel in)
		{ return new OptionSetModifier(in); }

		public OptionSetModifier[] newArray(int size)
		{ return new OptionSetModifier[size]; }
	};
}
