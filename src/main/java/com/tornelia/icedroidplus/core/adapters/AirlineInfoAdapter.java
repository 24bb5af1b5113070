/*
 * Builds the rows of an airline picker: a leading "all" entry followed by a sorted list of names,
 * and works out which row matches a given airline. The constructor merges the strings in
 * airportList with the airline name of each flight history, skips names already present, and sorts
 * the result ignoring case. It then searches for airlineString, and only after that inserts the
 * "all" label at index 0. getView shows each entry in a recycled checkable picker item styled with
 * the theme's selectors.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AirlineInfoAdapter extends BaseIceAdapter
{
    public static final String TAG = "AirlineInfoAdapter";
    
    private LayoutInflater inflater;
    private List<String> data = new ArrayList<String>();
    
    /**
     * Index in data of the row to preselect. It stays 0, the "all" row, when no name matches, when
     * airlineString is null, or when flightHistories is null.
     */
    private int selectedPosition = 0;
    
    public AirlineInfoAdapter(
            Context context,
            List<String> airportList,
            List<FlightHistoryInfo> flightHistories,
            String airlineString)
    {
        super(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (airportList != null)
        {
            data.addAll(airportList);
        }
        
        if (flightHistories != null)
        {
            for (FlightHistoryInfo flightHistoryInfo : flightHistories)
            {
                // contains uses equals, so two names that differ only in letter case are both
                // kept.
                if (!data.contains(flightHistoryInfo.airlineinfo.name))
                {
                    data.add(flightHistoryInfo.airlineinfo.name);
                }
            }
            
            // Sorting before the search makes the found index match the final order of the rows.
            Collections.sort(data, (e1, e2) -> e1.compareToIgnoreCase(e2));
            
            for (int i = 0; i < data.size(); i++)
            {
                if (data.get(i).equalsIgnoreCase(airlineString))
                {
                    // Adds one because the "all" label is inserted at index 0 afterwards and
                    // shifts every name down; for example, a match at sorted index 2 ends up at
                    // row 3.
                    selectedPosition = i + 1;
                    break;
                }
            }
        }
        
        // Inserted last so that neither the sort nor the search above ever sees it.
        data.add(0, IceDescriptions.get("flightstats", "allLabel"));
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }
    
    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        ItemHolder itemHolder = null;
        
        if (convertView == null)
        {
            itemHolder = new ItemHolder();
            
            view = inflater.inflate(R.layout.flight_stat_info_picker_item, parent, false);
            itemHolder.item
                = (CheckedTextViewPlus)view.findViewById(R.id.flightstatinfopicker_item);
            
            // Background and text selectors are set only when a view is inflated, since a recycled
            // view keeps them; only the text changes for each position.
            itemHolder.item.setBackground(mTheme.pickerItemCheckedBgSelector(context));
            itemHolder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));

            view.setTag(itemHolder);
        }
        else
        {
            view = convertView;
            itemHolder = (ItemHolder)view.getTag();
        }
        
        itemHolder.item.setText(data.get(position));
        
        return view;
    }

    private class ItemHolder
    {
        CheckedTextViewPlus item;
    }
}
