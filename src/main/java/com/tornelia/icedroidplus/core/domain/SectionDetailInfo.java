package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a transportation form (luxury car, taxi, railway, airport shuttle, rental car).
 */
public class SectionDetailInfo extends RequestInfo
{
	public String DetailTitle;
	public String DetailSubTitle;

	public static SectionDetailInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new SectionDetailInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		// Shared settings first. Missing titles become "".
		super.read(json);
		DetailTitle = json.optString("DetailTitle");
		DetailSubTitle = json.optString("DetailSubTitle");
	}
}
