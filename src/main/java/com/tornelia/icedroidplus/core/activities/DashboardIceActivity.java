/*
 * Extends the main screen with three dashboard panels, added once into their own containers, and
 * reuses its menu and content handling through a different layout. Each time the screen resumes,
 * the weather panel reloads its data and its temperature unit becomes a toggle that saves the
 * guest's choice.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.AlarmTimeDisplayFragment;
import com.tornelia.icedroidplus.core.fragments.RadioFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

/**
 * The in-room tablet's screen: the main menu and its content area, under the dashboard panels (clock and alarms,
 * weather, radio).
 */
public class DashboardIceActivity extends MainIceActivity {

    public static final String TAG = "DashboardIceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panels are added only on first creation, because the fragment manager restores them
        // after a recreation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.dashboard_alarm, new AlarmTimeDisplayFragment());
            transaction.add(R.id.dashboard_weather, new WeatherFragment());
            transaction.add(R.id.dashboard_radio, new RadioFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WeatherFragment panel = (WeatherFragment) getFragmentManager().findFragmentById(R.id.dashboard_weather);
        // Runs on every resume, so the weather is refreshed whenever the screen comes back to the
        // foreground.
        panel.loadWeatherData();
        // A tap on the unit switches between Celsius and Fahrenheit, and the guest's choice stays.
        panel.getView().findViewById(R.id.weather_currenttempunit).setOnClickListener(v -> {
            // The new unit is the opposite of the current one: a panel showing Fahrenheit switches
            // to Celsius (true), and a panel showing Celsius switches to Fahrenheit (false).
            boolean celsius = panel.isInFahrenheit;
            IceCache.put(this, "weatherUnit", celsius);
            // The choice is saved in two forms: the boolean under "weatherUnit" and a "C" or "F"
            // letter under "users_preferred_weather_unit".
            IceCache.put(this, "users_preferred_weather_unit", celsius ? "C" : "F");
            panel.switchWeatherUnits(celsius);
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dashboard_activity_layout;
    }
}
