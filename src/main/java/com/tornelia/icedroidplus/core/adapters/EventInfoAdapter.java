/*
 * Turns a list of events into a read-only list of rows grouped by company, where each company gets
 * a header row followed by its events in start-time order. The constructor keeps only events whose
 * company equals a name in companyInfoList, sorts them by company, and then walks them to build
 * each group. A group's event rows are added only when the next company starts or the walk ends,
 * so headers and rows land in data in display order. The view methods hand each position to its
 * Row object and use two view types, so headers and event rows are recycled separately.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.domain.EventInfo;
import com.tornelia.icedroidplus.core.domain.EventInfoHeaderRow;
import com.tornelia.icedroidplus.core.domain.EventInfoRow;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;

public class EventInfoAdapter extends BaseIceAdapter
{
    public static final String TAG = "EventInfoAdapter";
    
    private List<Row> data = new ArrayList<Row>();
    
    private LayoutInflater inflater;
    
    public EventInfoAdapter(Context context, List<EventInfo> data, List<CompanyInfo> companyInfoList)
    {
        super(context);
        inflater = LayoutInflater.from(context);

        filterSortEvents(data, companyInfoList);
    }

    private void filterSortEvents(List<EventInfo> data, List<CompanyInfo> companyInfoList)
    {
        //only events of the given companies are shown;
        //if there is no company, no event is shown
        List<EventInfo> filteredData = new ArrayList<>();

        // data and companyInfoList must both be non-null. An event is added at most once, on the
        // first company name that matches it.
        for(EventInfo eventInfo : data)
        {
            for(CompanyInfo companyInfo : companyInfoList)
            {
                if(eventInfo.company.equals(companyInfo.companyName))
                {
                    filteredData.add(eventInfo);
                    break;
                }
            }
        }

        sortEvents(filteredData);
    }
    
    private void sortEvents(List<EventInfo> data)
    {

        if (data != null)
        {

            // compareTo is case-sensitive, so "Zeta" sorts before "alpha". Equal company names end
            // up next to each other, which the grouping loop below depends on.
            Collections.sort(data, (e1, e2) -> e1.company.compareTo(
                e2.company));
    
            String currentCompanyName = null;
            List<EventInfo> companyEventInfos = new ArrayList<EventInfo>();
            
            for (EventInfo eventInfo : data)
            {
                // On the first event currentCompanyName is null, so a header is always started and
                // the flush of the still-empty group adds nothing. For events A1, A2, B1 the
                // result is header A, then the A rows flushed when B1 arrives, then header B, then
                // B1 flushed after the loop.
                if (!eventInfo.company.equals(currentCompanyName))
                {
                    sortEventsByTime(companyEventInfos);
                    
                    companyEventInfos.clear();
                    companyEventInfos.add(eventInfo);
                    // The header goes into the adapter's row list (this.data), not into the event
                    // list being walked.
                    this.data.add(new EventInfoHeaderRow(context, inflater, eventInfo.company));
                    currentCompanyName = eventInfo.company;
                }
                else
                {
                    companyEventInfos.add(eventInfo);
                }
            }
            
            sortEventsByTime(companyEventInfos);
        }
    }
    
    private void sortEventsByTime(List<EventInfo> eventInfos)
    {
        // Each event's hour, minute and AM/PM are joined into text such as "9:5 AM" and parsed
        // with this pattern; parsing throws if the parts do not fit it.
        DateTimeFormatter dateTimeFormat = IceCalendarManager.getDateTimeFormat("h:m a");
        
        Collections.sort(eventInfos, (e1, e2) ->
        {
            int returnedValue =
                dateTimeFormat
                    .parseDateTime(
                        e1.startHour + ":" + e1.startMinute
                            + " "
                            + e1.startAMPM)
                    .compareTo(
                        dateTimeFormat
                            .parseDateTime(
                                e2.startHour + ":"
                                    + e2.startMinute + " "
                                    + e2.startAMPM));

            // Events that start at the same time are ordered by function and then by location,
            // both compared after lowercasing.
            if (returnedValue == 0)
            {
                returnedValue =
                    e1.eventFunction.toLowerCase()
                        .compareTo(
                            e2.eventFunction.toLowerCase());
                if (returnedValue == 0)
                {
                    returnedValue =
                        e1.eventLocation.toLowerCase()
                            .compareTo(
                                e2.eventLocation
                                    .toLowerCase());
                }
            }

            return returnedValue;
        });
        
        for (EventInfo eventInfo : eventInfos)
        {
            // Rows are appended only after the sort, so they follow their group's header in time
            // order.
            this.data.add(new EventInfoRow(context, inflater, eventInfo));
        }
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // Every row, header or event, reports itself disabled, so none of them can be clicked or
        // selected.
        return false;
    }

    public int getCount()
    {
        return data.size();
    }

    public Object getItem(int position)
    {
        return data.get(position);
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Returns 0 for headers and 1 for event rows; every value must stay below
        // getViewTypeCount.
        return data.get(position) instanceof EventInfoHeaderRow ? 0 : 1;
    }

    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        // Each row builds or reuses its own view; thanks to getItemViewType, the recycled view
        // passed in is always of the same row type.
        return data.get(position).getView(position, view, viewGroup);
    }
}
