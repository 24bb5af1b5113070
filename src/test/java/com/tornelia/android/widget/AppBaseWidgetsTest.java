/*
 * Checks the date and time pickers inside a Robolectric activity. The date picker ignores a click
 * on a day before its first available day and keeps the time of day when moved to another day. The
 * time picker follows a click on its minute wheel and, once given start and end limits, moves its
 * time to the start.
 */
package com.tornelia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.tornelia.icedroidplus.core.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The date and time pickers of the request and store forms. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseWidgetsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void datePickerRefusesDaysBeforeTheFirstAvailableOneAndKeepsTheTimeOfDay() {
        DatePicker picker = new DatePicker(activity);
        int[] changes = {0};
        // The listener counts date changes, so a refused click leaves the count at 0.
        picker.setOnDateChangedListener(() -> changes[0]++);
        picker.build();
        DateTime tomorrowAtSix = new DateTime().plusDays(1).withTime(18, 30, 0, 0);
        // The first available day is tomorrow at midnight, so the cell before it lies before that
        // day.
        picker.firstAvailableDay = tomorrowAtSix.withTimeAtStartOfDay();
        picker.setDate(tomorrowAtSix);
        GridView grid = picker.findViewById(R.id.datepicker_grid);

        int tomorrow = indexOf(grid, tomorrowAtSix.withTimeAtStartOfDay());
        grid.performItemClick(null, tomorrow - 1, 0);
        assertEquals(0, changes[0]);

        grid.performItemClick(null, tomorrow + 1, 0);
        assertEquals(1, changes[0]);
        // The selected date moves one day and keeps 18:30.
        assertEquals(tomorrowAtSix.plusDays(1), picker.selectedDate);
    }

    /**
     * Finds the cell whose date is the same instant as day, or fails the test.
     */
    private static int indexOf(GridView grid, DateTime day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (day.isEqual((DateTime) grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(day + " not shown");
    }

    @Test
    public void timePickerFollowsItsWheelsAndMovesToTheEarliestAllowedTime() {
        TimePicker picker = new TimePicker(activity);
        DateTime eveningTomorrow = new DateTime().plusDays(1).withTime(20, 0, 0, 0);
        picker.setTime(eveningTomorrow);
        ListView minutes = picker.findViewById(R.id.timepicker_minutes);
        // Clicks the row 16 below the selected one, which the assertion expects to be minute 15 of
        // the hour.
        int position = minutes.getSelectedItemPosition() + 1;
        minutes.performItemClick(null, position + 15, 0);
        assertEquals(eveningTomorrow.withMinuteOfHour(15), picker.dateTime);

        picker.restrictedStartTime = eveningTomorrow.plusHours(1);
        picker.restrictedEndTime = eveningTomorrow.plusHours(3);
        // The current time, 20:00, lies before the allowed start, 21:00, so the picker moves to
        // 21:00.
        picker.setTimeRestrictions();
        assertEquals(eveningTomorrow.plusHours(1), picker.dateTime);
        assertTrue(picker.findViewById(R.id.timepicker_done) == picker.doneButton);
    }
}
