/*
 * Adds the wake-up form's title to the RequestInfo settings. parse hands the JSON to read, which
 * lets RequestInfo fill its fields first and takes MainTitle as an empty string when absent.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the wake-up call form.
 */
public class WakeupInfo extends RequestInfo
{
	public String MainTitle;

	public static WakeupInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new WakeupInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		super.read(json);
		MainTitle = json.optString("MainTitle");
	}
}
