/*
 * Renders the day cells of a month calendar grid from a list of dates. It marks the selected day,
 * today, days spilling over from the neighbouring months, and days outside the available range.
 * getView sizes the text for tablet or phone once per inflated cell. For every position it then
 * resets the colours, background and activation that a recycled cell may carry, and applies the
 * states in a fixed order. First comes greyed neighbour-month text or selected-day activation,
 * then the unavailable or today background, which checks the activation set just before. All dates
 * and bounds are fixed at construction.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

import org.joda.time.DateTime;

public class DatePickerAdapter extends BaseIceAdapter
{
    public static final String TAG = "DatePickerAdapter";
    
    private final LayoutInflater inflater;
    
    /**
     * Held by reference, not copied; getCount, getItem and getView read it directly, so its order
     * must match the cell positions of the grid.
     */
    private final List<DateTime> dates;
    private final DateTime selectedDate;
    private final DateTime dateTimeToday;
    private final DateTime firstAvailableDay;
    private final DateTime lastAvailableDay;
    
    public DatePickerAdapter(
            Context context,
            List<DateTime> dates,
            DateTime selectedDate,
            DateTime dateTimeToday,
            DateTime firstAvailableDay,
            DateTime lastAvailableDay)
    {
        super(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.dates = dates;
        this.selectedDate = selectedDate;
        this.dateTimeToday = dateTimeToday;
        this.firstAvailableDay = firstAvailableDay;
        this.lastAvailableDay = lastAvailableDay;
    }
    
    @Override
    public int getCount()
    {
        return this.dates.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.dates.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DateItemViewHolder itemHolder;
        View view;
        
        if(convertView == null)
        {
            itemHolder = new DateItemViewHolder();
            
            view = inflater.inflate(R.layout.calendar_date_item, parent, false);
            // The base selector background is set at inflation and reset for every cell below;
            // the unavailable and today branches below replace it.
            view.setBackground(mTheme.dateItemBgSelector(context));
            itemHolder.dateValue
                = (TextViewPlus)view.findViewById(R.id.calendarDateItem_Value);
            itemHolder.dateValue.setTextColor(mTheme.dateItemTextSelector(context));
            
            // Tablets get the small text dimension and phones the medium one. This is decided only
            // when a cell is inflated, because recycled cells keep their size.
            if (Utility.isTabletDevice(context))
            {
                itemHolder.dateValue.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(
                                R.dimen.text_small));
            }
            else
            {
                itemHolder.dateValue.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(
                                R.dimen.text_medium));
            }
            
            view.setTag(itemHolder);
        }
        else
        {
            view = convertView;
            itemHolder = (DateItemViewHolder)convertView.getTag();
        }
        
        DateTime currentDate = dates.get(position);
        DateTime curSelectedDate = this.selectedDate;
        
        itemHolder.dateValue.setText(
                IceNumberManager.formatNumber(currentDate.getDayOfMonth()));
        
        // Year, month and day are compared separately, so the time of day on either value does not
        // affect whether a cell counts as selected.
        boolean isSameYear
            = currentDate.getYear() == curSelectedDate.getYear();
        boolean isSameMonth
            = currentDate.getMonthOfYear() == curSelectedDate.getMonthOfYear();
        boolean isSelectedDay
            = currentDate.getDayOfMonth() == curSelectedDate.getDayOfMonth();
        
        // reset state a recycled view may carry from an earlier date
        itemHolder.dateValue.setTextColor(mTheme.dateItemTextSelector(context));
        view.setBackground(mTheme.dateItemBgSelector(context));
        view.setActivated(false);
        
        // days of the next or previous month shown in the grid are greyed out
        if((position > 27 && currentDate.getDayOfMonth() < 23))
        {
            // A position above 27 holding a day below 23 is taken as a next-month day, for example
            // day 3 at position 33.
            itemHolder.dateValue.setTextColor(context.getResources().getColor(R.color.black_35_percent));
        }
        else if((position < 22 && currentDate.getDayOfMonth() >= 23))
        {
            // A position below 22 holding a day of 23 or more is taken as a previous-month day,
            // for example day 30 at position 1. Because both grey branches come before the
            // selection check, a greyed cell is never activated.
            itemHolder.dateValue.setTextColor(context.getResources().getColor(R.color.black_35_percent));
        }
        else if (isSameYear && isSameMonth && isSelectedDay)
        {
            // Activation is cleared above for every cell, so only the selected day is marked.
            view.setActivated(true);
        }
        
        // Dates before firstAvailableDay are always blocked, while dates after lastAvailableDay
        // are blocked only when the in-room device flag is set. isBefore and isAfter compare exact
        // instants, so the time of day on the bounds matters.
        if (currentDate.isBefore(firstAvailableDay)
                || (GlobalSettings.getInstance().isInRoomDevice
                    && currentDate.isAfter(lastAvailableDay)))
        {
            // Transparent text and a flat colour background replace the selector, covering the day
            // number and any activated or greyed styling.
            itemHolder.dateValue.setTextColor(context.getResources().getColor(R.color.trans));
            view.setBackgroundColor(context.getResources().getColor(R.color.black_35_percent));
        }
        else if (!view.isActivated()
                && currentDate.isEqual(dateTimeToday))
        {
            // Joda's isEqual compares instants, so today is highlighted only when dateTimeToday
            // holds the same time of day as the list entry; an activated cell keeps its selected
            // look instead.
            view.setBackground(mTheme.dateItemPressedBgSelector(context));
        }
        
        return view;
    }
    
    private class DateItemViewHolder
    {
        TextViewPlus dateValue;
    }
}
