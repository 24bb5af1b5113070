/*
 * Shows a day's hotel events. loadFragment binds the views and buttons and calls loadEvents, which
 * posts the selected date to the daily events service off the UI thread. showEvents then parses
 * the events and companies, rebuilds companyData with an all-companies entry first, restores the
 * chosen company by name and fills the list. The filter button hands this fragment to
 * DailyEventsFilterFragment as parentFragment. The floor plans button opens FloorPlansIceActivity.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.FloorPlansIceActivity;
import com.tornelia.icedroidplus.core.adapters.EventInfoAdapter;
import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.domain.EventInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily events: the hotel's events of the chosen date, grouped by company, of all companies or of the chosen
 * one. The filter (DailyEventsFilterFragment) takes this fragment's place until its Done.
 */
public class DailyEventsFragment extends BaseIceFragment {
    public static final String TAG = "DailyEventsFragment";

    /**
     * Starts at today's midnight; loadEvents sends only its yyyy-MM-dd form.
     */
    public DateTime selectedDate = IceCalendarManager.getTrimmedInstance().withTimeAtStartOfDay();
    public SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("EEEE, MMMM d");
    public String title;
    /** The chosen company; the first of companyData stands for all of them. */
    public CompanyInfo selectedCompany;
    public List<String> companyNames = new ArrayList<>();
    public List<CompanyInfo> companyData = new ArrayList<>();

    private TextViewPlus date;
    private TextViewPlus company;
    private TextViewPlus noEvents;
    private ButtonPlus filter;
    private ButtonPlus floorPlans;
    private ListView events;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.daily_events_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        // A title set on the field before creation is kept. Otherwise it comes from the arguments,
        // and it stays null if neither gives one.
        if (title == null && getArguments() != null)
            title = getArguments().getString("title");
        date = view.findViewById(R.id.dailyevents_date);
        company = view.findViewById(R.id.dailyevents_company);
        noEvents = view.findViewById(R.id.dailyevents_noevents);
        events = view.findViewById(R.id.dailyevents_list);
        progress = view.findViewById(R.id.dailyevents_progress);
        filter = view.findViewById(R.id.dailyevents_filter);
        filter.setBackground(mTheme.rectRoundCornerActiveColor(context));
        filter.setOnClickListener(v -> {
            DailyEventsFilterFragment filterFragment = new DailyEventsFilterFragment();
            filterFragment.parentFragment = this;
            // The filter replaces this fragment in the view's parent container and goes on the
            // back stack. Going back recreates this view, so loadFragment runs again and reloads
            // the events for the kept selectedDate and selectedCompany.
            getFragmentManager().beginTransaction().replace(((View) view.getParent()).getId(), filterFragment)
                    .addToBackStack(null).commit();
        });
        floorPlans = view.findViewById(R.id.dailyevents_floorplans);
        floorPlans.setBackground(mTheme.rectRoundCornerActiveColor(context));
        floorPlans.setOnClickListener(v -> startActivity(new Intent(context, FloorPlansIceActivity.class)));
        loadEvents();
    }

    @Override
    protected void setIceDescriptions() {
        filter.setText(IceDescriptions.get("dailyevents", "filterLabel"));
        floorPlans.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));
        noEvents.setText(IceDescriptions.get("dailyevents", "noEventsText"));
    }

    /** Loads the events of the selected date and lists those of the selected company. */
    public void loadEvents() {
        // The date is captured before the task starts, so a later change of selectedDate leaves
        // the request in flight unchanged.
        DateTime day = selectedDate;
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Object, Object, ServiceResponse>() {
            @Override
            protected ServiceResponse doInBackground(Object... objects) {
                JSONBuilder json = new JSONBuilder();
                json.addField("date", IceCalendarManager.printDateTime(day, "yyyy-MM-dd"));
                return Utility.post(GlobalSettings.getInstance().icsUrl + "WSDailyEvents.asmx/getDailyEvents", json.toString());
            }

            @Override
            protected void onPostExecute(ServiceResponse response) {
                // A result that arrives after the fragment has left its activity is dropped,
                // because showEvents touches views and context.
                if (getActivity() != null)
                    showEvents(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showEvents(ServiceResponse response) {
        progress.setVisibility(View.GONE);
        List<EventInfo> dayEvents = new ArrayList<>();
        List<CompanyInfo> companies = new ArrayList<>();
        // An unsuccessful response leaves both lists empty. A parse error is logged and keeps
        // whatever was read before it.
        try {
            if (response.success()) {
                JSONObject answer = new JSONObject(response.mResponse);
                dayEvents = EventInfo.parseJsonList(answer.getJSONArray("events"));
                JSONArray list = answer.getJSONArray("companies");
                for (int i = 0; i < list.length(); i++)
                    companies.add(new CompanyInfo(list.getJSONObject(i).getString("companyName")));
            }
        } catch (Exception e) {
            IceLogger.e(TAG, "Parsing failure", e);
        }
        // Position 0 of the old companyData is the all-companies entry, so choosing it, or having
        // no choice, gives null. Otherwise only the name is kept, because the CompanyInfo objects
        // are rebuilt next.
        String chosen = selectedCompany == null || companyData.indexOf(selectedCompany) == 0 ? null : selectedCompany.companyName;
        companyData = new ArrayList<>();
        companyData.add(new CompanyInfo(IceDescriptions.get("dailyevents", "allCompaniesLabel")));
        companyData.addAll(companies);
        selectedCompany = companyData.get(0);
        // The choice is matched by name in the new list and falls back to all companies when the
        // new date has no such company. For example, choosing company B and then moving to a day
        // with companies A and C selects all companies.
        for (CompanyInfo info : companies) {
            if (info.companyName.equals(chosen))
                selectedCompany = info;
        }
        date.setText(IceCalendarManager.printDateTimeForDisplay(selectedDate, dateFormat));
        company.setText(selectedCompany.companyName);
        // A reference comparison with the first entry decides the filter: all companies passes
        // every parsed company, otherwise only the chosen one is passed.
        EventInfoAdapter adapter = new EventInfoAdapter(context, dayEvents,
                selectedCompany == companyData.get(0) ? companies : Collections.singletonList(selectedCompany));
        events.setAdapter(adapter);
        // The no-events text follows the adapter's count rather than the size of dayEvents.
        noEvents.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
