/*
 * Backs a picker that scrolls without end through a fixed list of time strings, dimming values
 * that are not currently allowed. getCount reports Integer.MAX_VALUE, and getItem maps any
 * position back into the list by remainder, so positions wrap around. getView inflates the layout
 * and text view ids given at construction, then sets each row's text and alpha from getItem and
 * validValues.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;

import java.util.ArrayList;
import java.util.List;

public class EndlessTimePickerAdapter extends BaseIceAdapter
{
    public static final String TAG = "EndlessTimePickerAdapter";

    private LayoutInflater inflater;
    private int layoutResourceId;
    private int textViewResourceId;
    private List<String> data = new ArrayList<String>();
    /**
     * Public so outside code can narrow it. It starts as the full list, so every value shows at
     * full opacity until it is changed; entries match the data strings by equals.
     */
    public List<String> validValues = new ArrayList<>();

    public EndlessTimePickerAdapter(Context context, int layoutResourceId, int textViewResourceId,
                                    List<String> data, int restrictValues)
    {
        super(context);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResourceId = layoutResourceId;
        this.textViewResourceId = textViewResourceId;
        this.data.addAll(data);
        validValues.addAll(data);
    }

    @Override
    public Object getItem(int position)
    {
        // the list repeats endlessly
        return data.get(position % data.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        TimeItemHolder itemHolder = null;

        if (convertView == null)
        {
            itemHolder = new TimeItemHolder();

            view = inflater.inflate(layoutResourceId, parent, false);
            itemHolder.timeItem = (TextViewPlus)view.findViewById(textViewResourceId);

            // Only the time_picker_item layout gets the theme's text selector; any other layout
            // keeps the colours it was inflated with.
            if(layoutResourceId == R.layout.time_picker_item)
            {
                itemHolder.timeItem.setTextColor(mTheme.pickerItemTextSelector(context));
            }

            view.setTag(itemHolder);
        }
        else
        {
            view = convertView;
            itemHolder = (TimeItemHolder)view.getTag();
        }

        itemHolder.timeItem.setText((String)getItem(position));

        // Alpha is set in both branches because a recycled view may still carry the other value.
        if (!validValues.contains(getItem(position)))
        {
            view.setAlpha(0.25f);
        }
        else
        {
            view.setAlpha(1f);
        }

        return view;
    }

    @Override
    public int getCount()
    {
        // Reports the largest int so scrolling practically never reaches an end; getItem wraps
        // every position back into data.
        return Integer.MAX_VALUE;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private class TimeItemHolder
    {
        TextViewPlus timeItem;
    }
}
