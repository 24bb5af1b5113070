/*
 * Builds the data of the remote delivery selection screen from one JSON object. It reuses
 * StoreRemoteLocationCapture's key names and hands the option array to StoreRemoteDeliveryOption.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote delivery selection screen data parsed from JSON: where the order may be delivered.
 */
public class StoreRemoteDeliverySelection
{
	public static final String TAG = "StoreRemoteDeliverySelection";

	public String title;
	public String detail;
	public String cancelAction;
	public List<StoreRemoteDeliveryOption> options = new ArrayList<StoreRemoteDeliveryOption>();

	public static StoreRemoteDeliverySelection parseJson(JSONObject object)
	{
		StoreRemoteDeliverySelection selection = new StoreRemoteDeliverySelection();
		// title, the cancel action's label and the options are required, while detail falls back
		// to an empty string. A JSONException stops parsing at that step and is logged, and the
		// partly filled selection is still returned, with options left as the empty list if that
		// step was not reached.
		try
		{
			selection.title = object.getString(StoreRemoteLocationCapture.TITLE);
			selection.detail = object.optString(StoreRemoteLocationCapture.DETAIL);
			selection.cancelAction = object.getJSONObject(StoreRemoteLocationCapture.CANCEL_ACTION).getString(StoreRemoteLocationCapture.LABEL);
			selection.options = StoreRemoteDeliveryOption.parseJson(object.getJSONArray(StoreRemoteLocationCapture.OPTIONS));
		}
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failure", e); }
		return selection;
	}
}
