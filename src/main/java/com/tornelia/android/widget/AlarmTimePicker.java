/*
 * Shows a time as three scrolling lists of hours, minutes and AM/PM, and reports the user's
 * selection to an OnAlarmPickerChangedListener. build inflates the layout, attaches one shared
 * change listener to all three lists and calls calculateTimes. calculateTimes fills the lists from
 * dateTime, and setTime replaces dateTime and fills them again. The 12- or 24-hour choice is read
 * from GlobalSettings at each step, so it has to stay the same between filling the lists and
 * reading them back. Hours and minutes use endless adapters that start at a large position lined
 * up with the value.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.EndlessTimePickerAdapter;
import com.tornelia.icedroidplus.core.adapters.TimePickerAdapter;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * time picker with hour, minute and meridiem lists
 */
public class AlarmTimePicker extends RelativeLayout {
    public static final String TAG = "AlarmTimePicker";

    private Context context;

    private OnAlarmPickerChangedListener listener;

    private TimePickerListView slvHours;
    private TimePickerListView slvMinutes;
    private TimePickerListView slvMeridiems;

    private String AMString;
    private String PMString;

    private IceThemeUtils mTheme = new IceThemeUtils();

    /**
     * The time shown until setTime is called.
     */
    private DateTime dateTime = IceCalendarManager.getTrimmedInstance();

    public AlarmTimePicker (Context context) {
        super(context);
        this.context = context;
        build();
    }

    public AlarmTimePicker (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        build();
    }

    public void setTime (DateTime time) {
        dateTime = time;
        calculateTimes();
    }

    /**
     * Shared by all three lists; each change reports the current values of all three lists, not
     * only the one that moved.
     */
    private TimePickerListView.OnTimePickerChangedListener timePickerChangedListener = new TimePickerListView.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged() {
            // The listener must be set before any list changes, because it is used here without a
            // null check.
            if (GlobalSettings.getInstance().is24Hour()) {
                listener.onTimeChanged(IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                        IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                        null);
            } else {
                listener.onTimeChanged(IceNumberManager.convertToInternal(slvHours.getCurrentValue()),
                        IceNumberManager.convertToInternal(slvMinutes.getCurrentValue()),
                        slvMeridiems.getCurrentValue().equals(AMString) ? "AM" : "PM");
            }
        }
    };

    /**
     * build the view from the layout
     */
    private void build () {

        // The display labels are cached so the meridiem list and the check in the change listener
        // compare the same strings.
        AMString = IceCalendarManager.printAmPmForDisplay("AM");
        PMString = IceCalendarManager.printAmPmForDisplay("PM");

        View root = View.inflate(context, R.layout.alarm_picker_layout, null);

        slvHours = (TimePickerListView)root.findViewById(R.id.alarmpickerlayout_hourlist);
        slvHours.setOnTimePickerChangedListener(timePickerChangedListener);
        slvMinutes = (TimePickerListView)root.findViewById(R.id.alarmpickerlayout_minutelist);
        slvMinutes.setOnTimePickerChangedListener(timePickerChangedListener);
        slvMeridiems = (TimePickerListView)root.findViewById(R.id.alarmpickerlayout_meridiemlist);
        slvMeridiems.setOnTimePickerChangedListener(timePickerChangedListener);

        root.findViewById(R.id.alarmpickerlayout_hourtop).setBackground(mTheme.reverseBlackTransGradient(context));
        root.findViewById(R.id.alarmpickerlayout_minutetop).setBackground(mTheme.reverseBlackTransGradient(context));
        root.findViewById(R.id.alarmpickerlayout_meridiemtop).setBackground(mTheme.reverseBlackTransGradient(context));
        root.findViewById(R.id.alarmpickerlayout_hourbottom).setBackground(mTheme.blackTransGradient(context));
        root.findViewById(R.id.alarmpickerlayout_minutebottom).setBackground(mTheme.blackTransGradient(context));
        root.findViewById(R.id.alarmpickerlayout_meridiembottom).setBackground(mTheme.blackTransGradient(context));

        // The lists are filled before the root view is added to this layout.
        calculateTimes();

        addView(root);
    }

    /**
     * calculate the relevant date times and add them to the appropriate ui element
     */
    private void calculateTimes () {
        int hour;

        if (GlobalSettings.getInstance().is24Hour()) {
            hour = dateTime.getHourOfDay();
        } else {
            // hourOfHalfday runs from 0 to 11, and index 0 of the 12-hour list shows "12", so
            // midnight and noon both show as 12.
            hour = dateTime.get(DateTimeFieldType.hourOfHalfday());
        }

        int minute = dateTime.getMinuteOfHour();
        // halfdayOfDay is 0 for AM and 1 for PM; adding 1 skips the blank padding entry at index 0
        // of the meridiem list, so 1 selects AM and 2 selects PM.
        int meridiem = dateTime.get(DateTimeFieldType.halfdayOfDay()) + 1;

        IceLogger.d(TAG, "hour: " + hour + " minute: " + minute);

        // In 12-hour mode, times from :55 on are rounded up to the next full hour. For example,
        // 11:57 AM becomes 12:00 PM and 12:58 becomes 1:00.
        if (!GlobalSettings.getInstance().is24Hour()) {
            // In 12-hour mode hour is at most 11 here, so 11 becomes 12 and flips the meridiem.
            // Index 12 in the 12-entry list then lands on the "12" entry through the endless
            // offset, since 12 is 0 modulo 12.
            if (minute >= 55) {
                if (hour == 12) {
                    hour = 1;
                } else {
                    hour += 1;
                }
                if (hour == 12) {
                    meridiem = meridiem == 1 ? 2 : 1;
                }
                minute = 0;
            }
        }

        List<String> hours = new ArrayList<>();
        if (GlobalSettings.getInstance().is24Hour()) {
            for (int i = 0; i < 24; ++i) {
                hours.add(IceNumberManager.formatNumber(i));
            }
        } else {
            // "12" comes first so that the list index equals the hourOfHalfday value.
            hours.add(Integer.toString(12));
            for (int i = 1; i < 12; ++i) {
                hours.add(IceNumberManager.formatNumber(i));
            }
        }

        List<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; ++i) {
            // Minutes are formatted with the "00" pattern, while hours are formatted without one.
            minutes.add(IceNumberManager.formatNumber(i, "00"));
        }

        List<String> meridiems = new ArrayList<>();
        if (!GlobalSettings.getInstance().is24Hour()) {
            // Blank entries pad both ends so that AM and PM sit at indices 1 and 2.
            meridiems.add("");
            meridiems.add(AMString);
            meridiems.add(PMString);
            meridiems.add("");
        }

        // start near the middle of the endless lists, aligned so the position maps to the current value
        EndlessTimePickerAdapter hourAdapter = new EndlessTimePickerAdapter(context, R.layout.alarm_picker_item, R.id.alarmPickerItem_item, hours, hour + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % hours.size()));
        slvHours.setAdapter(hourAdapter);
        slvHours.setInitialTime(hour + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % hours.size()));

        EndlessTimePickerAdapter minuteAdapter = new EndlessTimePickerAdapter(context, R.layout.alarm_picker_item, R.id.alarmPickerItem_item, minutes, minute + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % minutes.size()));
        slvMinutes.setAdapter(minuteAdapter);
        slvMinutes.setInitialTime(minute + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % minutes.size()));

        // The meridiem list is not endless: meridiem is used directly as the position in the
        // padded list.
        TimePickerAdapter meridiemAdapter = new TimePickerAdapter(context, R.layout.alarm_picker_item, R.id.alarmPickerItem_item, meridiems, meridiem);
        slvMeridiems.setAdapter(meridiemAdapter);
        slvMeridiems.setInitialTime(meridiem);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size offered by both measure specs, whatever their mode, after super has
        // measured the children.
        setMeasuredDimension(widthSize, height);
    }

    public interface OnAlarmPickerChangedListener {
        void onTimeChanged (String hour, String minute, String meridiem);
    }

    public void setOnAlarmPickerChangedListener (OnAlarmPickerChangedListener listener) {
        this.listener = listener;
    }
}
