/*
 * Shows flight status for an airport. On its first run, load fetches the airport list and takes
 * the first airport. It then fetches that airport's flights off the UI thread, and showFlights
 * lists them as text rows filtered by currentAirline. The airport and airline labels open
 * single-choice dialogs through pick. A new airport clears the airline and reloads, while a new
 * airline only refilters the flights already held. airports and currentAirport are written by the
 * background task and read by the UI callbacks.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AirlineInfoAdapter;
import com.tornelia.icedroidplus.core.adapters.AirportListAdapter;
import com.tornelia.icedroidplus.core.domain.AirportInfo;
import com.tornelia.icedroidplus.core.domain.AirportList;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The flight information: the flights of an airport near the hotel, of all airlines or of one, with their status.
 * The airport and the airline are picked from lists.
 */
public class FlightStatsFragment extends BaseIceFragment {
    public static final String TAG = "FlightStatsFragment";

    private String title;
    private AirportList airports = new AirportList();
    private AirportInfo currentAirport;
    /** The chosen airline's name, "" for all. */
    private String currentAirline = "";
    private List<FlightHistoryInfo> flights = new ArrayList<>();

    private TextView airport;
    private TextView airline;
    private TextView noFlights;
    private ListView list;
    private ProgressBar progress;

    public FlightStatsFragment() {
    }

    /**
     * title is set only here; with the empty constructor, setIceDescriptions leaves the title view
     * as the layout defines it.
     */
    public FlightStatsFragment(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.flight_stats_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        airport = view.findViewById(R.id.flightstats_airport);
        airline = view.findViewById(R.id.flightstats_airline);
        noFlights = view.findViewById(R.id.flightstats_noflights);
        list = view.findViewById(R.id.flightstats_list);
        progress = view.findViewById(R.id.flightstats_progress);
        airport.setBackground(mTheme.rectRoundCornerGradientForm(context));
        airline.setBackground(mTheme.rectRoundCornerGradientForm(context));
        airport.setOnClickListener(v -> {
            AirportListAdapter adapter = new AirportListAdapter(context, airports, currentAirport);
            // The adapter reports the current airport's position, so the dialog opens with it
            // checked.
            pick(adapter, adapter.getSelectedPosition(), position -> {
                currentAirport = (AirportInfo) adapter.getItem(position);
                // The airline filter is reset because the old airline may have no flights at the
                // new airport.
                currentAirline = "";
                load();
            });
        });
        airline.setOnClickListener(v -> {
            // The airline list is built from the flights already loaded.
            AirlineInfoAdapter adapter = new AirlineInfoAdapter(context, null, flights, currentAirline);
            pick(adapter, adapter.getSelectedPosition(), position -> {
                // Position 0 maps to "", which showFlights treats as all airlines. No new request
                // is sent, only the held flights are refiltered.
                currentAirline = position == 0 ? "" : (String) adapter.getItem(position);
                showFlights();
            });
        });
        load();
    }

    @Override
    protected void setIceDescriptions() {
        if (title != null)
            ((TextView) view.findViewById(R.id.flightstats_title)).setText(title);
        noFlights.setText(IceDescriptions.get("flightstats", "noFlightsText"));
    }

    private interface OnPicked {
        void onPicked(int position);
    }

    private void pick(ListAdapter adapter, int selected, OnPicked picked) {
        // The dialog is closed before the callback runs. A dismissal without a tap on an item
        // never calls it.
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(adapter, selected, (dialog, position) -> {
            dialog.dismiss();
            picked.onPicked(position);
        }).show();
    }

    /** Loads the airports (once) and the flights of the current airport. */
    private void load() {
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Object, Object, List<FlightHistoryInfo>>() {
            @Override
            protected List<FlightHistoryInfo> doInBackground(Object... objects) {
                String url = GlobalSettings.getInstance().icsUrl + "WSFlightStats.asmx/";
                try {
                    // The airport list is fetched only while it is empty. If that request fails or
                    // returns no airports, null is returned and the next load tries again.
                    if (airports.airportInfoList.isEmpty()) {
                        ServiceResponse response = Utility.post(url + "getAirports", "{}");
                        if (!response.success())
                            return null;
                        airports = AirportList.parseJson(response.mResponse);
                        if (airports.airportInfoList.isEmpty())
                            return null;
                        // The first airport becomes current only on this first fetch; later loads
                        // keep the user's choice.
                        currentAirport = airports.airportInfoList.get(0);
                    }
                    JSONBuilder json = new JSONBuilder();
                    json.addField("airportCode", currentAirport.airportCode);
                    ServiceResponse response = Utility.post(url + "getFlightStatus", json.toString());
                    // Any failure ends in null, which onPostExecute turns into an empty list.
                    return response.success() ? FlightHistoryInfo.parseJsonList(response.mResponse) : null;
                } catch (Exception e) {
                    IceLogger.e(TAG, "Parsing failure", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<FlightHistoryInfo> result) {
                // flights is replaced even when the fragment has gone, but the views are touched
                // only while it is attached.
                flights = result == null ? new ArrayList<>() : result;
                if (getActivity() != null)
                    showFlights();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showFlights() {
        progress.setVisibility(View.GONE);
        // currentAirport stays null when the airport list never loaded, and the label then keeps
        // its previous text.
        if (currentAirport != null)
            airport.setText(currentAirport.airportCode + " - " + currentAirport.name);
        airline.setText(currentAirline.isEmpty() ? IceDescriptions.get("flightstats", "allLabel") : currentAirline);
        List<String> rows = new ArrayList<>();
        for (FlightHistoryInfo flight : flights) {
            // Matching ignores case; for example, currentAirline "North Air" lists a flight whose
            // airline name is "NORTH AIR".
            if (currentAirline.isEmpty() || currentAirline.equalsIgnoreCase(flight.airlineinfo.name))
                rows.add(flight.time + "   " + flight.flightNumber + "   " + flight.airlineinfo.name + "   " + flight.city + "   " + flight.status);
        }
        // Each row is one preformatted string of time, flight number, airline, city and status,
        // separated by three spaces.
        list.setAdapter(new ArrayAdapter<>(context, R.layout.flight_stat_row, rows));
        // The empty text follows the filtered rows, so it also shows when flights exist but none
        // belong to the chosen airline.
        noFlights.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
