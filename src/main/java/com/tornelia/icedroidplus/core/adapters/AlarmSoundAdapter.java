/*
 * Shows a fixed list of strings as radio-style checkable rows. The strings are copied at
 * construction. getView inflates a radio item once per recycled view, colours its text from the
 * theme, and afterwards only swaps the text for each position.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmSoundAdapter extends BaseIceAdapter
{
    private List<String> data = new ArrayList<String>();
    private LayoutInflater inflater;
    
    public AlarmSoundAdapter(Context context, List<String> data)
    {
        super(context);
        // The strings are copied into the adapter's own list, so later changes to the caller's
        // list have no effect on the rows.
        this.data.addAll(data);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        RadioItemHolder holder = null;
        
        if(convertView == null)
        {
            view = inflater.inflate(R.layout.radio_item, parent, false);
            
            holder = new RadioItemHolder();
            holder.text = (CheckedTextViewPlus)view.findViewById(R.id.radioItem_item);
            // Only the text colour selector is set here; the rows' checked state is left to the
            // list that hosts them.
            holder.text.setTextColor(mTheme.radioItemTextSelector(context));
            
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (RadioItemHolder)convertView.getTag();
        }

        // Text is set on every call because a recycled view still shows the string from its
        // previous position.
        holder.text.setText(data.get(position));
        
        return view;
    }
    
    private class RadioItemHolder
    {
        CheckedTextViewPlus text;
    }
}
