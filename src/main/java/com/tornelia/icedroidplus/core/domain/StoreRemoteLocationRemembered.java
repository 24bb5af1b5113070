/*
 * Reads one JSON object into title, detail, the label of a nested cancel action, a delivery option
 * list and five image size strings. A missing required key is logged and stops parsing, leaving
 * later fields null, and the partly filled object is still returned.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembered remote location screen data parsed from JSON.
 */
public class StoreRemoteLocationRemembered
{
	public static final String TAG = "StoreRemoteLocationRemembered";
	
	public static final String TITLE = "title";
	public static final String DETAIL = "detail";
	public static final String CANCEL_ACTION = "cancelAction";
	/**
	 * Key read inside the cancel action object rather than at the top level.
	 */
	public static final String LABEL = "label";
	public static final String OPTIONS = "options";
	public static final String BACKGROUND_IMAGE_ORIGINAL = "original";
	public static final String BACKGROUND_IMAGE_XLARGE = "x_large";
	public static final String BACKGROUND_IMAGE_LARGE = "large";
	public static final String BACKGROUND_IMAGE_MEDIUM = "medium";
	public static final String BACKGROUND_IMAGE_SMALL = "small";
	public static final String IMAGE = "image";
	
	public String title;
	public String detail;
	public String cancelAction;
	public List<StoreRemoteDeliveryOption> options;
	public String imageOriginal;
	public String imageXLarge;
	public String imageLarge;
	public String imageMedium;
	public String imageSmall;
	
	/**
	 * Parse JSON into an object.
	 * 
	 * @param object JSON object to parse
	 * @return parsed object
	 */
	public static StoreRemoteLocationRemembered parseJson(JSONObject object)
	{
		StoreRemoteLocationRemembered remembered = new StoreRemoteLocationRemembered();
		
		try
		{
			remembered.title = object.getString(TITLE);
			remembered.detail = object.getString(DETAIL);
			// A missing cancel action object or its label throws, so options and the image sizes
			// stay null.
			remembered.cancelAction = object.getJSONObject(CANCEL_ACTION).getString(LABEL);
			// Errors inside single options are logged by StoreRemoteDeliveryOption.parseJson,
			// which returns what it parsed; only a missing "options" array aborts here.
			remembered.options = StoreRemoteDeliveryOption.parseJson(object.getJSONArray(OPTIONS));
			JSONObject image = object.getJSONObject(IMAGE);
			// The "image" object is required, but each size uses optString, so a missing size
			// becomes an empty string.
			remembered.imageOriginal = image.optString(BACKGROUND_IMAGE_ORIGINAL);
			remembered.imageXLarge = image.optString(BACKGROUND_IMAGE_XLARGE);
			remembered.imageLarge = image.optString(BACKGROUND_IMAGE_LARGE);
			remembered.imageMedium = image.optString(BACKGROUND_IMAGE_MEDIUM);
			remembered.imageSmall = image.optString(BACKGROUND_IMAGE_SMALL);
		}
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failure", e); }
		
		return remembered;
	}
}
