/*
 * Holds the settings of a request form. The shared request fields are read first, then the
 * concierge labels and the optional list of request types.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a concierge, custom concierge or miscellaneous request form.
 */
public class ConciergeInfo extends RequestInfo
{
	public String type;
	public List<String> RequestTypes;
	public String requestTypeLabel;
	public String fieldDescription;
	public String requestCommentLabel;
	public String mainTitle;
	public String subtitle;
	public String confirmTitle;
	public String confirmSubtitle;

	public static ConciergeInfo parseJson(String jsonStr)
	{ return parse(jsonStr, new ConciergeInfo()); }

	@Override
	void read(JSONObject json) throws JSONException
	{
		// Must run first, because SubTitle, ConfirmTitle and ConfirmSubTitle are copied from
		// fields filled by the superclass.
		super.read(json);
		// optString gives "" for a missing key, so these labels are never null after a read.
		type = json.optString("Type");
		requestTypeLabel = json.optString("RequestTypeLabel");
		fieldDescription = json.optString("FieldDescription");
		requestCommentLabel = json.optString("RequestCommentLabel");
		mainTitle = json.optString("MainTitle");
		subtitle = SubTitle;
		confirmTitle = ConfirmTitle;
		confirmSubtitle = ConfirmSubTitle;
		JSONArray types = json.optJSONArray("RequestTypes");
		// Without a "RequestTypes" array the list stays null rather than empty, so callers must
		// check for null.
		if (types != null)
		{
			RequestTypes = new ArrayList<String>();
			for (int i = 0; i < types.length(); i += 1)
				RequestTypes.add(types.getString(i));
		}
	}
}
