package com.tornelia.icedroidplus.core.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * The in-room tablet's screen: the main menu and its content area, under the dashboard panels (clock and alarms,
 * weather, radio).
 */
public class DashboardIceActivity extends MainIceActivity {

    public static final String TAG = "DashboardIceActivity";
    private static final String PANELS = "com.tornelia.icedroidplus.core.fragments.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            addPanel(transaction, R.id.dashboard_alarm, "AlarmTimeDisplayFragment");
            addPanel(transaction, R.id.dashboard_weather, "WeatherFragment");
            addPanel(transaction, R.id.dashboard_radio, "RadioFragment");
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Fragment weather = getFragmentManager().findFragmentById(R.id.dashboard_weather);
        if (weather instanceof WeatherFragment) {
            WeatherFragment panel = (WeatherFragment) weather;
            panel.loadWeatherData();
            // A tap on the unit switches between Celsius and Fahrenheit, and the guest's choice stays.
            panel.getView().findViewById(R.id.weather_currenttempunit).setOnClickListener(v -> {
                boolean celsius = panel.isInFahrenheit;
                IceCache.put(this, "weatherUnit", celsius);
                IceCache.put(this, "users_preferred_weather_unit", celsius ? "C" : "F");
                panel.switchWeatherUnits(celsius);
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dashboard_activity_layout;
    }

    /** The panels are looked up by name: a panel that is not in this build is left out. */
    private void addPanel(FragmentTransaction transaction, int containerId, String name) {
        try {
            transaction.add(containerId, Fragment.instantiate(this, PANELS + name));
        } catch (Fragment.InstantiationException e) {
            IceLogger.w(TAG, name + " is not available", e);
        }
    }
}
