/*
 * Parses a JSON string whose "pages" object holds four sub-objects, hands each one to its own
 * parser, and stores the four results in public fields of a new StoreRemotePages. A JSON error is
 * logged rather than thrown, so the caller gets an object back even then, possibly only partly
 * filled.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemotePages {
    public static final String TAG = "StoreRemotePages";
    public static final String PAGES = "pages";
    public static final String LANGUAGE_ID = "LanguageId";
    public static final String ID = "Id";
    public static final String DELIVERY_SELECTION = "delivery_selection";
    public static final String POOLSIDE_LOCATION_CAPTURE = "poolside_location_capture";
    public static final String POOLSIDE_LOCATION_REMEMBERED = "poolside_location_remembered";
    public static final String POOLSIDE_LOCATION_CAPTURE_HELP = "poolside_location_capture_help";

    public StoreRemoteDeliverySelection deliverySelection;
    public StoreRemoteLocationCapture locationCapture;
    public StoreRemoteLocationRemembered locationRemembered;
    public StoreRemoteLocationCaptureHelp locationCaptureHelp;

    /**
     * Fields are filled in order. If one key is missing, for example poolside_location_capture,
     * deliverySelection stays set and the three later fields remain null. Invalid JSON or a
     * missing "pages" key leaves all four null.
     */
    public static StoreRemotePages parseJson(String json) {
        StoreRemotePages result = new StoreRemotePages();
        try {
            JSONObject parent = new JSONObject(json);
            JSONObject pages = parent.getJSONObject(PAGES);

            result.deliverySelection = StoreRemoteDeliverySelection.parseJson(pages.getJSONObject(DELIVERY_SELECTION));
            result.locationCapture = StoreRemoteLocationCapture.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_CAPTURE));
            result.locationRemembered = StoreRemoteLocationRemembered.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_REMEMBERED));
            result.locationCaptureHelp = StoreRemoteLocationCaptureHelp.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_CAPTURE_HELP));
        }
        catch (JSONException e) {
            IceLogger.e(TAG, "Parsing failed", e);
        }

        return result;
    }
}
