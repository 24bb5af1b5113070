/*
 * Lists airports for a picker as "code - name" rows and finds the row of the current airport. The
 * constructor copies the entries of airportList and scans them for the first one whose airportCode
 * equals that of currentAirport. getSelectedPosition reports that index, and getView fills
 * recycled checkable picker items styled from the theme.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AirportInfo;
import com.tornelia.icedroidplus.core.domain.AirportList;

import java.util.ArrayList;
import java.util.List;

public class AirportListAdapter extends BaseIceAdapter
{
    public static final String TAG = "AirportListAdapter";
    
    private LayoutInflater inflater;
    private List<AirportInfo> data = new ArrayList<AirportInfo>();
    /**
     * -1 means no row matched, which includes the case where currentAirport is null, so callers
     * must check it before using it as an index.
     */
    private int selectedPosition = -1;

    public AirportListAdapter(
            Context context,
            AirportList airportList,
            AirportInfo currentAirport)
    {
        super(context);
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // airportList and its airportInfoList must be non-null. The entries are added to this
        // adapter's own list, so later adding to or removing from the caller's list does not
        // change the rows.
        data.addAll(airportList.airportInfoList);
        
        for(int i = 0; i < data.size(); i++)
        {
            // Codes compare with equals, so letter case matters; the first matching entry wins and
            // the loop stops there.
            if(currentAirport != null
                    && data.get(i).airportCode.equals(currentAirport.airportCode))
            {
                selectedPosition = i;
                break;
            }
        }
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
        ItemHolder itemHolder;
        View view;
        
        if(convertView == null)
        {
            itemHolder = new ItemHolder();
            
            view = inflater.inflate(R.layout.flight_stat_info_picker_item, parent, false);
            itemHolder.item
                = (CheckedTextViewPlus)view.findViewById(R.id.flightstatinfopicker_item);
            
            itemHolder.item.setBackground(mTheme.pickerItemCheckedBgSelector(context));
            itemHolder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));
            view.setTag(itemHolder);
        }
        else
        {
            view = convertView;
            itemHolder = (ItemHolder)view.getTag();
        }
        
        // For example, code "ABC" with name "Alpha" is shown as "ABC - Alpha"; the text is set on
        // every call because a recycled view still holds the previous row's text.
        itemHolder.item.setText(
                data.get(position).airportCode
                + " - "
                + data.get(position).name);
        
        return view;
    }

    private class ItemHolder
    {
        CheckedTextViewPlus item;
    }
}
