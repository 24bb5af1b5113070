/*
 * Holds one upgrade option of a store item: parseJsonList builds a list from a JSON array, clone
 * copies one field by field, and the Parcelable methods pass it between Android components. The
 * parcel carries price and tax as exact strings and selected as 1 or 0. The Parcel constructor
 * reads the fields back in the order writeToParcel writes them, so the two must change together.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upgrade of a store item (e.g. "Express service"); when selected its price and tax replace
 * the item's own.
 */
public class StoreItemUpgrade implements Parcelable
{
	public String id;
	public String name;
	public Money price = new Money();
	public Money tax = new Money();
	public boolean selected;

	public StoreItemUpgrade()
	{ }

	protected StoreItemUpgrade(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		price = new Money(in.readString());
		tax = new Money(in.readString());
		selected = in.readInt() == 1;
	}

	/**
	 * UpgradeId and UpgradeName are read with getString, so an element missing either throws
	 * JSONException and no list is returned. Price and Tax use optString, so an absent amount
	 * becomes a Money built from an empty string. selected stays false for every parsed upgrade.
	 */
	public static List<StoreItemUpgrade> parseJsonList(JSONArray array) throws JSONException
	{
		List<StoreItemUpgrade> upgrades = new ArrayList<StoreItemUpgrade>();
		for (int i = 0; i < array.length(); i += 1)
		{
			JSONObject json = array.getJSONObject(i);
			StoreItemUpgrade upgrade = new StoreItemUpgrade();
			upgrade.id = json.getString("UpgradeId");
			upgrade.name = json.getString("UpgradeName");
			upgrade.price = new Money(json.optString("Price"));
			upgrade.tax = new Money(json.optString("Tax"));
			upgrades.add(upgrade);
		}
		return upgrades;
	}

	/**
	 * Price and tax are rebuilt as new Money objects from their values, so the copy never shares
	 * those instances with this upgrade.
	 */
	public StoreItemUpgrade clone()
	{
		StoreItemUpgrade upgrade = new StoreItemUpgrade();
		upgrade.id = id;
		upgrade.name = name;
		upgrade.price = new Money(price.value);
		upgrade.tax = new Money(tax.value);
		upgrade.selected = selected;
		return upgrade;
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
	}

	public static final Parcelable.Creator<StoreItemUpgrade> CREATOR = new Parcelable.Creator<StoreItemUpgrade>()
	{
		public StoreItemUpgrade createFromParcel(Parcel in)
		{ return new StoreItemUpgrade(in); }

		public StoreItemUpgrade[] newArray(int size)
		{ return new StoreItemUpgrade[size]; }
	};
}
