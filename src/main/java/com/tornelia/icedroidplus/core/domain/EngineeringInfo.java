/*
 * Holds the engineering request form's settings. The shared request fields are read first, then
 * the section title, and each entry of "Items" is added to items.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the engineering request form and the items it offers.
 */
public class EngineeringInfo extends RequestInfo
{
	/**
	 * read adds to this list rather than replacing it, so reading twice into the same object would
	 * repeat the items.
	 */
	public List<EngineeringItem> items = new ArrayList<EngineeringItem>();
	public String SectionTitle;

	public static EngineeringInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new EngineeringInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		super.read(json);
		SectionTitle = json.optString("SectionTitle");
		// A missing "Items" array gives null, which the loop condition treats as no items.
		JSONArray list = json.optJSONArray("Items");
		for (int i = 0; list != null && i < list.length(); i += 1)
		{
			EngineeringItem item = new EngineeringItem();
			// ItemName is required. An entry without it throws and stops the read.
			item.ItemName = list.getJSONObject(i).getString("ItemName");
			items.add(item);
		}
	}
}
