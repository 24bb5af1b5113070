/*
 * Parses a JSON array of carriers into SMSProvider records, each requiring ProviderId and
 * ProviderName. A malformed array or a missing key is logged and ends parsing early. The providers
 * read before that point are returned, so an empty list may mean the input was bad.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mobile carrier that the hotel's SMS notifications can be sent through.
 */
public class SMSProvider
{
	public String id;
	public String name;

	public static List<SMSProvider> parseJsonList(String jsonStr)
	{
		List<SMSProvider> providers = new ArrayList<SMSProvider>();
		try
		{
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); i += 1)
			{
				JSONObject json = array.getJSONObject(i);
				SMSProvider provider = new SMSProvider();
				provider.id = json.getString("ProviderId");
				provider.name = json.getString("ProviderName");
				providers.add(provider);
			}
		}
		catch (JSONException e)
		{ IceLogger.e("SMSProvider", "Parsing failure", e); }
		return providers;
	}
}
