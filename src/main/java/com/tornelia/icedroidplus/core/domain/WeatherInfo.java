/*
 * Holds the current temperature, condition and scale plus a per-day list, fetched by posting
 * {"days":"5"} to the getWeather endpoint under the configured service URL. getInstance lazily
 * creates one shared object. loadWeather replaces that shared object with a freshly parsed one on
 * success, so a reference obtained earlier keeps the old values.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfo {
    private static WeatherInfo instance;

    public String CurrentT = "";
    public String CurrentCondition = "";
    public String Scale = "";
    public List<DayWeather> Dayweathers;

    public static final String TAG = "WeatherInfo";

    public static WeatherInfo getInstance() {
        if (instance == null)
            instance = new WeatherInfo();
        return instance;
    }

    public void loadWeather() {
        JSONBuilder json = new JSONBuilder();
        json.addField("days", "5");
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getWeather", json.toString());
        // On a failed response the shared instance is left as it was.
        if (response.success()) {
            instance = parseJson(response.mResponse);
        }
    }

    /**
     * Builds a new object rather than filling this one.
     */
    public WeatherInfo parseJson(String json) {
        // A missing required key stops parsing at that point and leaves later fields at their
        // defaults ("" for strings, null for Dayweathers). CurrentCondition uses optString, so its
        // absence gives an empty string instead of an error, and an empty temperature is stored as
        // "0.0".
        WeatherInfo result = new WeatherInfo();
        try {
            JSONObject parent = new JSONObject(json);
            result.CurrentT = parent.getString("CurrentT");
            if (result.CurrentT.isEmpty())
                result.CurrentT = "0.0";
            result.Scale = parent.getString("Scale");
            result.CurrentCondition = parent.optString("CurrentCondition");
            result.Dayweathers = DayWeather.parseJson(parent.getJSONArray("Dayweathers"));
        }
        catch (JSONException e) {
            IceLogger.e(TAG, "Parsing failure", e);
        }

        return result;
    }
}
