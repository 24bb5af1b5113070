package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote delivery option parsed from JSON.
 */
public class StoreRemoteDeliveryOption
{
	public static final String TAG = "StoreInfo";
	
	public static final String ID = "id";
	public static final String LABEL = "label";
	public static final String DETAIL = "detail";
	public static final String HINT = "hint";
	public static final String INSTRUCTION = "instruction";
	
	public String id;
	public String label;
	public String detail;
	public String hint;
	public String instruction;
	
	/**
	 * Parse JSON array into an object list.
	 * 
	 * @param array JSONArray to parse
	 * @return parsed object list
	 */
	public static List<StoreRemoteDeliveryOption> parseJson(JSONArray array)
	{
		// Stops at the first malformed element and returns the options parsed before it.
		List<StoreRemoteDeliveryOption> options = new ArrayList<StoreRemoteDeliveryOption>();
		
		try
		{
			for (int i = 0; i < array.length(); i += 1)
			{ options.add(parseJson(array.getJSONObject(i))); }
		}
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failed", e); }
		
		return options;
	}
	
	/**
	 * Parse JSON into an object.
	 * 
	 * @param object JSON object to parse
	 * @return parsed object
	 */
	public static StoreRemoteDeliveryOption parseJson(JSONObject object)
	{
		// id and label are required. A failure on either is logged and the option comes back with
		// later fields null.
		StoreRemoteDeliveryOption option = new StoreRemoteDeliveryOption();
		
		try
		{
			option.id = object.getString(ID);
			option.label = object.getString(LABEL);
			// Optional fields
			option.detail = object.optString(DETAIL);
			option.hint = object.optString(HINT);
			option.instruction = object.optString(INSTRUCTION);
		}
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failed", e); }
		
		return option;
	}
}
