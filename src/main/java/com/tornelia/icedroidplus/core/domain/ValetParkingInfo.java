/*
 * Adds the valet forms' title, request message label and field description to the RequestInfo
 * settings; RequestInfo's parse calls this class's read to fill them.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the valet parking and custom valet forms.
 */
public class ValetParkingInfo extends RequestInfo
{
	public String MainTitle;
	public String RequestMsgLabel;
	public String FieldDescription;

	public static ValetParkingInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new ValetParkingInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		// super.read fills the shared RequestInfo fields first; the three texts become empty
		// strings when absent.
		super.read(json);
		MainTitle = json.optString("MainTitle");
		RequestMsgLabel = json.optString("RequestMsgLabel");
		FieldDescription = json.optString("FieldDescription");
	}
}
