/*
 * Shows the current temperature, a condition icon and up to four daily forecast cells, and
 * converts them between Celsius and Fahrenheit. loadWeatherData fills the WeatherInfo singleton on
 * a background thread, then stores it in info and calls populateWeather on the UI thread.
 * populateWeather builds one ForecastModel per day and keeps the parsed source values in it and in
 * originalTemp. The unit switches later redraw from those values, so the numbers always come from
 * the data and are never converted twice. loadFragment must bind the views before any other method
 * runs, because every method writes to them.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DayWeather;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.enums.WeatherCondition;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WeatherFragment extends BaseIceFragment
{
    public static final String TAG = "WeatherFragment";

    private static final String DEGREE_SYMBOL = "\u00ba";
    // Default unit labels, replaced by localized descriptions
    public static String DEGREE_C = DEGREE_SYMBOL + "C";
    /**
     * These labels are static, so setIceDescriptions replaces them for every instance. Only the
     * current-temperature unit view shows them; forecast cells append the bare DEGREE_SYMBOL.
     */
    public static String DEGREE_F = DEGREE_SYMBOL + "F";

    // Android resources
    private ImageView currentImage;
    private TextViewPlus currentTemp;
    private TextViewPlus currentTempUnit;
    private LinearLayout content;
    private LinearLayout days;
    private ProgressBar progress;
    private TextViewPlus noData;

    // Domain constructs
    public boolean isInFahrenheit = false;
    /**
     * Holds one model per forecast cell, in display order, so setCelsius and setFahrenheit can
     * rewrite the high and low texts without walking the view tree.
     */
    private List<ForecastModel> forecastModels;
    private WeatherInfo info;
    /**
     * The current temperature as parsed, in the scale of info.Scale. It is kept so each unit
     * switch converts from the source value rather than from the displayed text.
     */
    private double originalTemp;

    // Resources
    public int forecastItemLayoutId;

    public WeatherFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and sets this.view, which is returned as it stands.
        super.onCreateView(inflater, container, R.layout.weather_fragment_layout);
        return this.view;
    }

    @Override
    public void loadFragment()
    {
        // Connect variables to views
        currentTemp = (TextViewPlus) view.findViewById(R.id.weather_currenttemptext);
        currentTempUnit = (TextViewPlus) view.findViewById(R.id.weather_currenttempunit);
        currentImage = (ImageView) view.findViewById(R.id.weather_currenticon);
        content = (LinearLayout) view.findViewById(R.id.weather_content);
        days = (LinearLayout) view.findViewById(R.id.weather_layoutdays);
        progress = (ProgressBar) view.findViewById(R.id.weather_progress);
        noData = (TextViewPlus) view.findViewById(R.id.weather_nodata);

        // Instantiate lists
        forecastModels = new ArrayList<>();

        // All three settings must hold, and the screen must be landscape, before the layout is
        // rearranged; otherwise the XML layout is used unchanged.
        if (GlobalSettings.getInstance().isInRoomDevice && GlobalSettings.getInstance().dashboardEnabled && !GlobalSettings.getInstance().radioEnabled)
        {
            // Must be in room device and dashboard must be enabled and radio must be disabled
            // AND orientation must be landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                LinearLayout tempCont = (LinearLayout) view.findViewById(R.id.weather_currenttemplayout);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.gravity = Gravity.CENTER_VERTICAL;
                tempCont.setLayoutParams(params1);

                LinearLayout forecastCont = (LinearLayout) view.findViewById(R.id.weather_weatherlayout);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The negative top margin pulls the forecast row up by 20 pixels against the
                // current-temperature block beside it.
                params2.topMargin = -20;
                params2.gravity = Gravity.CENTER_VERTICAL;
                forecastCont.setLayoutParams(params2);
                forecastCont.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }

    @Override
    public void setIceDescriptions()
    {
        noData.setText(IceDescriptions.get("dashboard", "weatherNoDataText"));
        DEGREE_C = IceDescriptions.get("settings", "temperatureCelsiusLabel");
        DEGREE_F = IceDescriptions.get("settings", "temperatureFahrenheitLabel");

        // Should reload temperature
        switchWeatherUnits(GlobalSettings.getInstance().isCelsius());

        // Rebuilds the cells only when data has already arrived, so the texts pick up the newly
        // localized labels; before that, populateWeather runs later from loadWeatherData.
        if (info != null) {
            populateWeather();
        }
    }

    /***
     * Switches the displayed temperatures between Celsius and Fahrenheit
     * @param celsius
     */
    public void switchWeatherUnits(boolean celsius)
    {
        // With no data there is nothing to convert, so the call does nothing and the unit label
        // keeps its previous text.
        if (info != null)
        {
            IceLogger.d(TAG, "Info is not null");
            // Doesn't do anything if original info does not exist
            if (celsius)
            {
                setCelsius();
            } else {
                setFahrenheit();
            }
        }
    }

    private void setCelsius()
    {
        // isInFahrenheit records the scale currently shown. Numbers are rewritten only when the
        // scale actually changes, but the unit label is set every time. For example, if Scale is
        // "C", populateWeather leaves the flag false, so this branch is skipped and only the label
        // is written.
        if (isInFahrenheit)
        {
            isInFahrenheit = false; // set scale
            // When the source is already Celsius, the untouched originalTemp is shown again; the
            // value is cast to int first, so 21.7 shows as 21 and -3.9 as -3.
            if (info.Scale.equalsIgnoreCase("F"))
            {
                currentTemp.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) originalTemp)));
            } else {
                currentTemp.setText(IceNumberManager.formatNumber(((int) originalTemp)));
            }
            for (ForecastModel model : forecastModels)
            {
                if (info.Scale.equalsIgnoreCase("F"))
                {
                    model.high.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) model.originalHigh)) + DEGREE_SYMBOL);
                    model.low.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) model.originalLow)) + DEGREE_SYMBOL);
                } else {
                    model.high.setText(IceNumberManager.formatNumber((int) model.originalHigh) + DEGREE_SYMBOL);
                    model.low.setText(IceNumberManager.formatNumber((int) model.originalLow) + DEGREE_SYMBOL);
                }
            }
        }

        currentTempUnit.setText(DEGREE_C);
    }

    private void setFahrenheit()
    {
        if (!isInFahrenheit)
        {
            isInFahrenheit = true;
            // This mirrors setCelsius: Fahrenheit source values are shown as they are, and Celsius
            // ones go through convertCelsiusToFahrenheit.
            if (info.Scale.equalsIgnoreCase("F"))
            {
                currentTemp.setText(IceNumberManager.formatNumber((int) originalTemp));
            } else {
                currentTemp.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) originalTemp)));
            }
            for (ForecastModel model : forecastModels)
            {
                if (info.Scale.equalsIgnoreCase("F"))
                {
                    model.high.setText(IceNumberManager.formatNumber((int) model.originalHigh) + DEGREE_SYMBOL);
                    model.low.setText(IceNumberManager.formatNumber((int) model.originalLow) + DEGREE_SYMBOL);
                } else {
                    model.high.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) model.originalHigh)) + DEGREE_SYMBOL);
                    model.low.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) model.originalLow)) + DEGREE_SYMBOL);
                }
            }
        }

        currentTempUnit.setText(DEGREE_F);
    }

    /**
     * Hides the progress bar and redraws everything from info. Any parse error in the current or
     * forecast values drops to the catch block, which shows the no-data text instead. The ending
     * call to switchWeatherUnits then moves the display to the user's chosen scale.
     */
    private void populateWeather()
    {
        progress.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);

        if (info != null)
        {
            // Has data in info
            try
            {
                // CurrentT arrives as text. A null or non-numeric value throws here and is handled
                // by the catch block below.
                originalTemp = Double.parseDouble(info.CurrentT);
                // The value is first shown in the source scale, and the flag is set to match it.
                // This lets the later switch decide correctly whether a conversion is needed.
                currentTemp.setText(IceNumberManager.formatNumber((int) originalTemp));
                // Determine whether scale is in Fahrenheit
                isInFahrenheit = info.Scale.equalsIgnoreCase("F");
                // Default to weather units for user if not already defined
                Object weatherUnit = IceCache.get(context, "users_preferred_weather_unit", null);
                if (weatherUnit == null) // Is not defined in user preferences
                {
                    // Store the weather units used
                    IceCache.put(context, "weatherUnit", !isInFahrenheit);
                }
                currentImage.setImageResource(WeatherCondition.getResourceGivenName(info.CurrentCondition));

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                SimpleDateFormat format = IceCalendarManager.getSimpleDateFormat("EEE d");
                // Forecast labels start at the date from getTrimmedInstance and move forward one
                // day per cell, so the first cell gets that date.
                DateTime nextDate = IceCalendarManager.getTrimmedInstance();

                days.removeAllViews();
                // A width of 0 with weight 1 makes every forecast cell take an equal share of the
                // row, whatever its content.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                if (!GlobalSettings.getInstance().radioEnabled)
                {
                    // Radio is disabled so set top margin to 10 for name of day
                    params.topMargin = 10;
                }
                // Show at most four forecast days
                info.Dayweathers = info.Dayweathers.subList(0,Math.min(info.Dayweathers.size(),4));
                // The list was first cut to at most four days. With six entries, subList(0, 4)
                // keeps indices 0 to 3; with two, both are kept; an empty list adds no cells, but
                // the content is still shown.
                for (DayWeather weather : info.Dayweathers)
                {
                    ForecastModel model = new ForecastModel();
                    // A forecastItemLayoutId of 0 means none was set, so the built-in item layout
                    // is used.
                    View item = inflater.inflate((forecastItemLayoutId == 0 ? R.layout.weather_forecast_item : forecastItemLayoutId), null);

                    TextViewPlus day = item.findViewById(R.id.weatherforecastitem_day);
                    // The date is formatted with the "EEE d" pattern and then upper-cased, so a
                    // value such as "Mon 3" becomes "MON 3".
                    day.setText(IceCalendarManager.printDateTimeForDisplay(nextDate, format).toUpperCase());

                    ImageView image = item.findViewById(R.id.weatherforecastitem_image);
                    image.setImageResource(WeatherCondition.getResourceGivenName(weather.weatherType));

                    model.originalHigh = Double.parseDouble(weather.MaxT);
                    model.high = item.findViewById(R.id.weatherforecastitem_high);

                    model.high.setText(IceNumberManager.formatNumber(((int) model.originalHigh)) + DEGREE_SYMBOL);

                    model.originalLow = Double.parseDouble(weather.MinT);
                    model.low = item.findViewById(R.id.weatherforecastitem_low);
                    model.low.setText(IceNumberManager.formatNumber(((int) model.originalLow)) + DEGREE_SYMBOL);

                    model.cityInfo = item.findViewById(R.id.weatherforecastitem_city);
                    model.cityInfo.setText(weather.Location);

                    forecastModels.add(model);

                    days.addView(item, params);
                    nextDate = nextDate.plusDays(1);
                }

                // The content is made visible only after every cell has been built. A parse
                // failure part way through leaves it in its previous state.
                content.setVisibility(View.VISIBLE);

                // Just makes sure its at the correct degree
                switchWeatherUnits(GlobalSettings.getInstance().isCelsius());
            } catch (Exception ex)
            {
                // The exception is logged, and the no-data text is shown in place of partial
                // output.
                IceLogger.e(TAG, "Parsing failure", ex);
                noData.setVisibility(View.VISIBLE);
            }
        } else {
            noData.setVisibility(View.VISIBLE);
        }
    }

    public void loadWeatherData()
    {
        // The load runs on the shared thread pool, so it can run alongside other AsyncTasks.
        // onPostExecute runs on the UI thread, which is why it can touch views.
        new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object... objects) {
                WeatherInfo.getInstance().loadWeather();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // info is assigned only here, so methods that check info for null see data only
                // after a load has finished.
                info = WeatherInfo.getInstance();
                populateWeather();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pairs each cell's high and low text views with the values parsed for them. The unit switches
     * read the stored numbers, not the on-screen text.
     */
    private class ForecastModel
    {
        TextViewPlus high;
        TextViewPlus low;
        double originalHigh;
        double originalLow;
        TextViewPlus cityInfo;
    }
}
