package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * One wheel of a time picker: a list that shows three rows and snaps so that a row stands in the middle; that
 * row is the wheel's value. A tap on a row brings it to the middle.
 */
public class TimePickerListView extends ListView {

    /** Told when the value in the middle changes. */
    public interface OnTimePickerChangedListener {
        void onTimeChanged();
    }

    private OnTimePickerChangedListener listener;
    private int centerPosition;

    /**
     * Without attributes the wheel still gets the same setup as when inflated from a layout.
     */
    public TimePickerListView(Context context) {
        this(context, null);
    }

    public TimePickerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        // A tap counts as a choice: the tapped row is centred and the listener is told.
        setOnItemClickListener((parent, view, position, id) -> moveTo(position));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    // the row nearest the middle becomes the value
                    boolean topMostlyHidden = -getChildAt(0).getTop() > getChildAt(0).getHeight() / 2;
                    // The middle of three rows is the second visible one, or the third once the
                    // top row is more than half scrolled off. With rows 60 high and first visible
                    // position 4, a top of -30 gives 5 and a top of -40 gives 6.
                    moveTo(getFirstVisiblePosition() + (topMostlyHidden ? 2 : 1));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void moveTo(int position) {
        // The row is moved first, so the listener already reads the new value.
        setInitialTime(position);
        if (listener != null) {
            listener.onTimeChanged();
        }
    }

    public void setOnTimePickerChangedListener(OnTimePickerChangedListener listener) {
        this.listener = listener;
    }

    /** Brings the row at the adapter position to the middle, without telling the listener. */
    public void setInitialTime(int position) {
        centerPosition = position;
        // The row above goes to the top so that the chosen row is second of three. The floor at 0
        // keeps position 0 a valid selection.
        setSelection(Math.max(position - 1, 0));
    }

    /** The text of the row in the middle. */
    public String getCurrentValue() {
        // The adapter's items have to be Strings, or this cast throws.
        return (String) getAdapter().getItem(centerPosition);
    }
}
