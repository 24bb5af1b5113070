/*
 * Parses the help page of the remote location capture screen from one JSON object, using
 * StoreRemoteLocationCapture's key names.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Help page of the remote location capture screen, parsed from JSON.
 */
public class StoreRemoteLocationCaptureHelp
{
	public String title;
	public String detail;
	public String cancelAction;

	public static StoreRemoteLocationCaptureHelp parseJson(JSONObject object)
	{
		StoreRemoteLocationCaptureHelp help = new StoreRemoteLocationCaptureHelp();
		// Every key is required here, detail included. On a JSONException the error is logged and
		// the help is returned with the fields read so far, the rest left null.
		try
		{
			help.title = object.getString(StoreRemoteLocationCapture.TITLE);
			help.detail = object.getString(StoreRemoteLocationCapture.DETAIL);
			help.cancelAction = object.getJSONObject(StoreRemoteLocationCapture.CANCEL_ACTION).getString(StoreRemoteLocationCapture.LABEL);
		}
		catch (JSONException e)
		{ IceLogger.e("StoreRemoteLocationCaptureHelp", "Parsing failure", e); }
		return help;
	}
}
