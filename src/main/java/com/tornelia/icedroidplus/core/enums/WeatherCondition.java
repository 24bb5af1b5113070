package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.R;

/**
 * The weather conditions the hotel server names, each with its icon.
 */
public enum WeatherCondition {
    /**
     * The name must match the server's text, ignoring case, spaces included: "Partly Cloudy".
     */
    SUNNY("Sunny", R.drawable.weather_sunny),
    PARTLY_CLOUDY("Partly Cloudy", R.drawable.weather_partlycloudy),
    CLOUDY("Cloudy", R.drawable.weather_cloudy),
    RAIN("Rain", R.drawable.weather_rain),
    SNOW("Snow", R.drawable.weather_snow),
    THUNDERSTORM("Thunderstorm", R.drawable.weather_thunderstorm);

    private final String conditionName;
    private final int resourceId;

    WeatherCondition(String conditionName, int resourceId) {
        this.conditionName = conditionName;
        this.resourceId = resourceId;
    }

    /** The icon of the named condition; an unknown or empty name gets the plain one. */
    public static int getResourceGivenName(String conditionName) {
        for (WeatherCondition condition : values()) {
            if (condition.conditionName.equalsIgnoreCase(conditionName)) {
                return condition.resourceId;
            }
        }
        return R.drawable.weather_unknown;
    }
}
