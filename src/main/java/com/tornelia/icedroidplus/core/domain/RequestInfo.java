package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings every request type's info shares: lead time, the contact field's switches, the header
 * images and the texts. The *Info classes read their own members on top.
 */
abstract class RequestInfo
{
	public int LeadTime;
	public boolean contactFieldActive;
	public boolean contactFieldRequired;
	public String imageXLarge;
	public String imageLarge;
	public String SubTitle;
	public String ConfirmTitle;
	public String ConfirmSubTitle;

	/**
	 * Subclasses call super.read first and then read their own keys. Every key is optional, giving
	 * 0, false or "".
	 */
	void read(JSONObject json) throws JSONException
	{
		LeadTime = json.optInt("LeadTime");
		contactFieldActive = json.optBoolean("ContactFieldActive");
		contactFieldRequired = json.optBoolean("ContactFieldRequired");
		imageXLarge = json.optString("ImageXLarge");
		imageLarge = json.optString("ImageLarge");
		SubTitle = json.optString("SubTitle");
		ConfirmTitle = json.optString("ConfirmTitle");
		ConfirmSubTitle = json.optString("ConfirmSubTitle");
	}

	/** Fills the info from the JSON text; what cannot be read stays empty. */
	static <T extends RequestInfo> T parse(String jsonStr, T info)
	{
		// Only parsing the text itself can fail. Then no field is assigned, so the strings stay
		// null, not "".
		try
		{ info.read(new JSONObject(jsonStr)); }
		catch (JSONException e)
		{ IceLogger.e(info.getClass().getSimpleName(), "Parsing failure", e); }
		return info;
	}
}
