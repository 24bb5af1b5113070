/*
 * Reads one JSON object into plain fields: title and detail strings, the label of each of three
 * nested action objects, a list of delivery options and five image size strings. Parsing stops at
 * the first missing required key; the error is logged and the partly filled object is still
 * returned, never null.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote location capture screen data parsed from JSON.
 */
public class StoreRemoteLocationCapture
{
	/**
	 * Tag used when logging parse failures.
	 */
	public static final String TAG = "StoreRemoteLocationCapture";
	
	public static final String TITLE = "title";
	public static final String DETAIL = "detail";
	public static final String CANCEL_ACTION = "cancelAction";
	public static final String HELP_ACTION = "helpAction";
	public static final String SAVE_ACTION = "saveAction";
	/**
	 * Key read inside each action object rather than at the top level.
	 */
	public static final String LABEL = "label";
	public static final String OPTIONS = "options";
	/**
	 * These size keys are read inside the "image" object.
	 */
	public static final String BACKGROUND_IMAGE_ORIGINAL = "original";
	public static final String BACKGROUND_IMAGE_XLARGE = "x_large";
	public static final String BACKGROUND_IMAGE_LARGE = "large";
	public static final String BACKGROUND_IMAGE_MEDIUM = "medium";
	public static final String BACKGROUND_IMAGE_SMALL = "small";
	public static final String IMAGE = "image";
	
	public String title;
	public String detail;
	public String cancelAction;
	public String helpAction;
	public String saveAction;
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
	public static StoreRemoteLocationCapture parseJson(JSONObject object)
	{
		StoreRemoteLocationCapture capture = new StoreRemoteLocationCapture();
		
		try
		{
			capture.title = object.getString(TITLE);
			capture.detail = object.getString(DETAIL);
			// Each action is a nested object whose "label" string is kept; a missing action object
			// or label throws and leaves every later field null.
			capture.cancelAction = object.getJSONObject(CANCEL_ACTION).getString(LABEL);
			capture.helpAction = object.getJSONObject(HELP_ACTION).getString(LABEL);
			capture.saveAction = object.getJSONObject(SAVE_ACTION).getString(LABEL);
			// Errors inside single options are logged by StoreRemoteDeliveryOption.parseJson,
			// which returns what it managed to parse; only a missing "options" array aborts here.
			capture.options = StoreRemoteDeliveryOption.parseJson(object.getJSONArray(OPTIONS));
			JSONObject image = object.getJSONObject(IMAGE);
			// The "image" object itself is required, but its sizes use optString, so a missing
			// size becomes an empty string instead of failing.
			capture.imageOriginal = image.optString(BACKGROUND_IMAGE_ORIGINAL);
			capture.imageXLarge = image.optString(BACKGROUND_IMAGE_XLARGE);
			capture.imageLarge = image.optString(BACKGROUND_IMAGE_LARGE);
			capture.imageMedium = image.optString(BACKGROUND_IMAGE_MEDIUM);
			capture.imageSmall = image.optString(BACKGROUND_IMAGE_SMALL);
		}
		catch (JSONException e)
		{ IceLogger.e(TAG, "Parsing failure", e); }
		
		return capture;
	}
}
