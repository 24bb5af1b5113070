/*
 * Adds SectionTitle to the shared request settings; parseJson fills the object through
 * RequestInfo.parse, whose read call lands on this override.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the housekeeping forms (room cleaning, turn-down).
 */
public class SectionInfo extends RequestInfo
{
	public String SectionTitle;

	public static SectionInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new SectionInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		// Runs first so the shared fields are filled as well.
		super.read(json);
		SectionTitle = json.optString("SectionTitle");
	}
}
