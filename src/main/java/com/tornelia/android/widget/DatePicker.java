package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.DatePickerAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * A month calendar to pick a day from, over a shade ({@link #outsideArea}) that the caller may make close it.
 * Days before {@link #firstAvailableDay} (and, on an in-room device, after the last available day: the guest's
 * check-out by default) cannot be picked. A picked day keeps the time of day of the selected date.
 */
public class DatePicker extends FrameLayout {

    /** Told when the guest picks a day. */
    public interface OnDateChangedListener {
        void onDateChanged();
    }

    public View outsideArea;
    public DateTime selectedDate;
    public DateTime firstAvailableDay;
    private DateTime lastAvailableDay;
    private TextViewPlus monthTitle;
    private GridView grid;
    private OnDateChangedListener listener;

    /**
     * build() must run before setDate or any picking, since it creates the month title and the
     * grid.
     */
    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the calendar at the month of the selected date (today if none). */
    public void build() {
        // build() may run again; clearing first keeps a second inflated layout from stacking on
        // the first.
        removeAllViews();
        inflate(getContext(), R.layout.date_picker_layout, this);
        outsideArea = findViewById(R.id.datepicker_outside);
        monthTitle = findViewById(R.id.datepicker_month);
        grid = findViewById(R.id.datepicker_grid);
        DateTime now = IceCalendarManager.getTrimmedInstance();
        // Defaults apply only to unset values, so values set before build() survive. Midnight
        // keeps today pickable, since cells are at start of day and pick() tests isBefore.
        if (firstAvailableDay == null) {
            firstAvailableDay = now.withTimeAtStartOfDay();
        }
        if (lastAvailableDay == null) {
            DateTime checkOut = GuestUserInfo.getInstance().checkOutDate;
            lastAvailableDay = checkOut != null ? checkOut : now.plusYears(1);
        }
        if (selectedDate == null) {
            selectedDate = now;
        }
        // The month comes from the grid, not from selectedDate, so browsing never changes the
        // selection.
        findViewById(R.id.datepicker_prev).setOnClickListener(v -> showMonth(monthOf(grid).minusMonths(1)));
        findViewById(R.id.datepicker_next).setOnClickListener(v -> showMonth(monthOf(grid).plusMonths(1)));
        grid.setOnItemClickListener((parent, view, position, id) -> pick((DateTime) parent.getItemAtPosition(position)));
        showMonth(selectedDate);
    }

    public void setDate(DateTime date) {
        selectedDate = date;
        showMonth(date);
    }

    /**
     * Takes effect at the next pick and the next redraw. Set it before build() to replace the
     * check-out default.
     */
    public void setLastAvailableDay(DateTime day) {
        lastAvailableDay = day;
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    /** The first day of the month the grid shows (its middle cell is always in that month). */
    private static DateTime monthOf(GridView grid) {
        // Cell k is day 1 + k − offset, with an offset of 0 to 6, so cell 15 is the 10th to the
        // 16th, always in the month.
        return ((DateTime) grid.getAdapter().getItem(15)).withDayOfMonth(1);
    }

    /** Shows six weeks, from the Sunday on or before the first of the given day's month. */
    private void showMonth(DateTime day) {
        DateTime first = day.withDayOfMonth(1).withTimeAtStartOfDay();
        monthTitle.setText(IceCalendarManager.printDateTime(first, "MMMM yyyy"));
        List<DateTime> dates = new ArrayList<>();
        // Joda counts Monday as 1 and Sunday as 7; % 7 makes Sunday 0. If the 1st is a Wednesday
        // (3), the grid starts 3 days earlier.
        DateTime cell = first.minusDays(first.getDayOfWeek() % 7);
        // 42 cells cover the worst case of a 31-day month starting on a Saturday (6 + 31 = 37).
        for (int i = 0; i < 42; i++, cell = cell.plusDays(1)) {
            dates.add(cell);
        }
        grid.setAdapter(new DatePickerAdapter(getContext(), dates, selectedDate,
                IceCalendarManager.getTrimmedInstance().withTimeAtStartOfDay(), firstAvailableDay, lastAvailableDay));
    }

    private void pick(DateTime day) {
        // The upper bound applies only on an in-room device.
        if (day.isBefore(firstAvailableDay) || (GlobalSettings.getInstance().isInRoomDevice && day.isAfter(lastAvailableDay))) {
            return;
        }
        // Cells are at midnight; the previous selection's time of day is carried over.
        selectedDate = selectedDate == null ? day : day.withTime(selectedDate.toLocalTime());
        // Redraws at the picked day's month, so picking a leading or trailing cell switches month.
        showMonth(day);
        if (listener != null) {
            listener.onDateChanged();
        }
    }
}
