package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A list of options (Strings) to pick one from; the current one is checked and scrolled into view.
 */
public class OptionsPicker extends FrameLayout {

    /** Told the option the guest picked. */
    public interface OnOptionSelectedListener {
        void onOptionSelected(String option);
    }

    private final ListView list;
    private OnOptionSelectedListener listener;

    public OptionsPicker(Context context) {
        this(context, null);
    }

    public OptionsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        // Single choice, so setItemChecked leaves exactly one row checked.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setBackground(new IceThemeUtils(context).rectRoundCornerGradientForm(context));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // The adapter's items must be Strings.
                listener.onOptionSelected((String) parent.getItemAtPosition(position));
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the options, with the one at selectedPosition (if any, else -1) checked. */
    public void setListAdapter(ListAdapter adapter, int selectedPosition) {
        list.setAdapter(adapter);
        // A negative position leaves nothing checked.
        if (selectedPosition >= 0) {
            list.setItemChecked(selectedPosition, true);
            // Scrolls the checked option into view.
            list.setSelection(selectedPosition);
        }
    }

    /**
     * Until a listener is set, picks are ignored.
     */
    public void setOnOptionSelectedListenerListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
