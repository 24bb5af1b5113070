/*
 * Drives three TimePickerListView wheels from a layout: endless hour and minute wheels, and a
 * four-row meridiem wheel with a blank row at each end. The constructor inflates the layout and
 * fills the hour labels once, then setTime rebuilds the adapters around a time. Every wheel change
 * calls readWheels, which maps the wheels' current labels back to indices and writes them into
 * dateTime. setTimeRestrictions works out which hour labels are allowed and stores them on the
 * hour adapter, and setTime carries that list over when it replaces the adapter.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.EndlessTimePickerAdapter;
import com.tornelia.icedroidplus.core.adapters.TimePickerAdapter;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Hour, minute and (12-hour clock, as the device's time format) AM/PM wheels over a shade ({@link #outsideArea}), with a done button.
 * {@link #dateTime} follows the wheels. After {@link #setTimeRestrictions()} the hours outside
 * restrictedStartTime (or now plus leadTime minutes, if later) to restrictedEndTime are dimmed.
 */
public class TimePicker extends FrameLayout {

    public View outsideArea;
    public View doneButton;
    public DateTime dateTime;
    public DateTime restrictedStartTime;
    public DateTime restrictedEndTime;
    /**
     * Minutes added to now to get the earliest allowed time in setTimeRestrictions.
     */
    public int leadTime;

    /**
     * The context the adapters are built with; it starts as the constructor's, and setContext may
     * replace it for adapters built afterwards.
     */
    private Context context;
    private TimePickerListView hourList;
    private TimePickerListView minuteList;
    private TimePickerListView meridiemList;
    /**
     * Kept so setTimeRestrictions can set validValues and setTime can copy them to the replacement
     * adapter.
     */
    private EndlessTimePickerAdapter hourAdapter;
    private final List<String> hours = new ArrayList<>();
    private final List<String> minutes = new ArrayList<>();
    /**
     * The label readWheels compares against; any other meridiem value counts as the afternoon
     * half.
     */
    private String amString;
    /**
     * Read once in build; a later change to the device setting does not rebuild the wheels.
     */
    private boolean is24Hour;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        build();
    }

    /** The activity whose theme the picker takes. */
    public void setContext(Context context) {
        this.context = context;
        IceThemeUtils theme = new IceThemeUtils(context);
        doneButton.setBackground(theme.buttonBgPressedSelector(context));
        ((ButtonPlus) doneButton).setTextColor(theme.buttonTextPressedSelector(context));
    }

    private void build() {
        inflate(getContext(), R.layout.time_picker_layout, this);
        outsideArea = findViewById(R.id.timepicker_outside);
        doneButton = findViewById(R.id.timepicker_done);
        ((ButtonPlus) doneButton).setText(IceDescriptions.get("stores", "doneLabel"));
        hourList = findViewById(R.id.timepicker_hours);
        minuteList = findViewById(R.id.timepicker_minutes);
        meridiemList = findViewById(R.id.timepicker_meridiems);
        TimePickerListView.OnTimePickerChangedListener changed = this::readWheels;
        hourList.setOnTimePickerChangedListener(changed);
        minuteList.setOnTimePickerChangedListener(changed);
        meridiemList.setOnTimePickerChangedListener(changed);
        is24Hour = DateFormat.is24HourFormat(getContext());
        meridiemList.setVisibility(is24Hour ? GONE : VISIBLE);
        amString = meridiem(0);
        for (int i = 0; i < (is24Hour ? 24 : 12); i++) {
            // In 12-hour mode, index 0 is labelled 12, so the list runs 12, 1, …, 11 and an index
            // equals the hour of the half-day; in 24-hour mode it runs 0 to 23.
            hours.add(!is24Hour && i == 0 ? IceNumberManager.formatNumber(12) : IceNumberManager.formatNumber(i));
        }
        // Fills the wheels with the current time, so dateTime is set from construction on.
        setTime(IceCalendarManager.getTrimmedInstance());
    }

    /** Shows the time (ignored when null). */
    public void setTime(DateTime time) {
        if (time == null) {
            return;
        }
        dateTime = time;
        // hourOfHalfday runs 0 to 11, matching the index into hours in 12-hour mode.
        int hour = is24Hour ? time.getHourOfDay() : time.get(DateTimeFieldType.hourOfHalfday());
        minutes.clear();
        // Rebuilt on every call; values under 10 are prefixed with a formatted zero, so 7 becomes
        // the labels for 0 and 7 joined.
        for (int i = 0; i < 60; i++) {
            minutes.add(i < 10 ? IceNumberManager.formatNumber(0) + IceNumberManager.formatNumber(i) : IceNumberManager.formatNumber(i));
        }
        // Reads the old adapter's allowed hours before it is replaced, so restrictions survive; on
        // the first call, from build, there is no adapter yet.
        List<String> validHours = hourAdapter == null ? null : hourAdapter.validValues;
        hourAdapter = wheel(hourList, hours, hour);
        if (validHours != null) {
            hourAdapter.validValues = validHours;
        }
        wheel(minuteList, minutes, time.getMinuteOfHour());
        List<String> meridiems = new ArrayList<>();
        meridiems.add("");
        meridiems.add(amString);
        meridiems.add(meridiem(12));
        meridiems.add("");
        // halfdayOfDay is 0 for AM and 1 for PM, and adding 1 skips the leading blank row, so a
        // 15:00 time selects index 2.
        int meridiem = time.get(DateTimeFieldType.halfdayOfDay()) + 1;
        meridiemList.setAdapter(new TimePickerAdapter(context, R.layout.time_picker_item, R.id.timePickerItem_item, meridiems, meridiem));
        meridiemList.setInitialTime(meridiem);
    }

    /** The AM or PM text of the property's locale, for an hour of the day. */
    private static String meridiem(int hourOfDay) {
        // Formats a fixed day at the given hour with pattern a; only the hour matters, with 0
        // giving the morning marker and 12 the afternoon one.
        return IceCalendarManager.printDateTime(new DateTime(2000, 1, 1, hourOfDay, 0), "a");
    }

    /** An endless wheel of the values, with the given index in the middle. */
    private EndlessTimePickerAdapter wheel(TimePickerListView list, List<String> values, int index) {
        // Starts near the middle of the int range, rounded down to a multiple of the list size so
        // that position modulo size equals index. With 24 hours, Integer.MAX_VALUE / 2 is
        // 1073741823, whose remainder modulo 24 is 15, so the base is 1073741808 and hour 9 sits
        // at 1073741817.
        int position = index + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % values.size());
        EndlessTimePickerAdapter adapter = new EndlessTimePickerAdapter(context, R.layout.time_picker_item, R.id.timePickerItem_item, values, position);
        list.setAdapter(adapter);
        list.setInitialTime(position);
        return adapter;
    }

    private void readWheels() {
        // indexOf maps a label back to its hour; in 12-hour mode label 12 is index 0, so 12 AM
        // gives 0 and 12 PM gives 12.
        int hour = hours.indexOf(hourList.getCurrentValue());
        // In 24-hour mode the short-circuit never reads the hidden meridiem wheel.
        if (!is24Hour && !meridiemList.getCurrentValue().equals(amString)) {
            hour += 12;
        }
        int minute = minutes.indexOf(minuteList.getCurrentValue());
        // Keeps the date and zone of dateTime and zeroes the seconds and milliseconds.
        dateTime = dateTime.withTime(hour, minute, 0, 0);
    }

    /** Dims the hours outside the allowed times and moves a time outside them to the earliest allowed one. */
    public void setTimeRestrictions() {
        // leadTime minutes from now; a later restrictedStartTime replaces it.
        DateTime start = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
        if (restrictedStartTime != null && restrictedStartTime.isAfter(start)) {
            start = restrictedStartTime;
        }
        // Without an end time, hours run to 23:59 on the start's day.
        DateTime end = restrictedEndTime != null ? restrictedEndTime : start.withTime(23, 59, 0, 0);
        List<String> valid = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            // Each hour is built on the start's date and counts if it does not end before start
            // and does not begin after end. With start 10:30 and end 14:00, hours 10 to 14 are
            // valid and 9 is not; an hour ending exactly at start still counts.
            DateTime hourStart = start.withTime(h, 0, 0, 0);
            if (!hourStart.plusHours(1).isBefore(start) && !hourStart.isAfter(end)) {
                // In 12-hour mode 1 and 13 share a label, and the contains check keeps one copy,
                // so a label allowed for either half is allowed for both.
                String label = hours.get(is24Hour ? h : h % 12);
                if (!valid.contains(label)) {
                    valid.add(label);
                }
            }
        }
        // Moves an out-of-range or missing time to start; setTime copies the old adapter's
        // validValues onto the new one, and the next line then replaces them.
        if (dateTime == null || dateTime.isBefore(start) || dateTime.isAfter(end)) {
            setTime(start);
        }
        // Runs after setTime so the current adapter gets the fresh list; notifyDataSetChanged
        // redraws the dimming.
        hourAdapter.validValues = valid;
        hourAdapter.notifyDataSetChanged();
    }
}
