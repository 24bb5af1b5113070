/*
 * Dashboard panel showing a running clock and date plus the stored time and on/off state of two
 * alarms. Tapping either alarm icon sets the alarm number on IceAlarmManager, then opens
 * AlarmSettingDialogFragment to edit that alarm. The alarm rows are refreshed from IceCache in
 * onResume, whenever the manager reports an alarm set, and after each format change.
 * updateTimeDisplay picks the clock pattern and also the format the alarm rows use, and the dialog
 * calls it when 24-hour mode is toggled.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.DateViewPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;

public class AlarmTimeDisplayFragment extends BaseIceFragment {
    public static final String TAG = "AlarmTimeDisplayFragment";

    private DateViewPlus timeDisplay;
    private DateViewPlus dateDisplay;
    private TextViewPlus alarmLabel1;
    private TextViewPlus alarmLabel2;
    private TextViewPlus alarmTimeLabel1;
    private TextViewPlus alarmTimeLabel2;
    private ImageView alarmImageButton1;
    private ImageView alarmImageButton2;
    /**
     * Format for the alarm time labels; assigned only by updateTimeDisplay.
     */
    private SimpleDateFormat format;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.alarmtime_fragment_layout);
        return view;
    }

    @Override
    public void loadFragment() {
        timeDisplay = view.findViewById(R.id.timealarmlayout_timedisplay);
        dateDisplay = view.findViewById(R.id.timealarmlayout_datedisplay);
        alarmLabel1 = view.findViewById(R.id.timealarmlayout_alarm1labeltextview);
        alarmLabel2 = view.findViewById(R.id.timealarmlayout_alarm2labeltextview);
        alarmTimeLabel1 = view.findViewById(R.id.timealarmlayout_alarm1valuetextview);
        alarmTimeLabel2 = view.findViewById(R.id.timealarmlayout_alarm2valuetextview);

        alarmImageButton1 = view.findViewById(R.id.timealarmlayout_alarmicon1);
        alarmImageButton1.setBackground(mTheme.alarmIconSelector(context));
        alarmImageButton1.setOnClickListener(v -> {
            // The number is set before the dialog is created, since the dialog reads it to pick
            // its label.
            IceAlarmManager.getInstance().setAlarmNumber(1);
            new AlarmSettingDialogFragment().show(getFragmentManager(), "AlarmSettingDialogFragment");
        });

        alarmImageButton2 = view.findViewById(R.id.timealarmlayout_alarmicon2);
        alarmImageButton2.setBackground(mTheme.alarmIconSelector(context));
        alarmImageButton2.setOnClickListener(v -> {
            IceAlarmManager.getInstance().setAlarmNumber(2);
            // Unlike the first icon, this path removes a dialog already showing under the same tag
            // and adds the transaction to the back stack before showing.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            new AlarmSettingDialogFragment().show(ft, "AlarmSettingDialogFragment");
        });

        // Any alarm set refreshes both rows; the alarm number passed in is not used.
        IceAlarmManager.getInstance().setOnAlarmSetListener(alarmNumber -> updateAlarmDisplay());

        // Runs last, after all the views above are found, because it needs them.
        updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
    }

    @Override
    public void setIceDescriptions() {
        alarmLabel1.setText(IceDescriptions.get("dashboard", "alarm1Label"));
        alarmLabel2.setText(IceDescriptions.get("dashboard", "alarm2Label"));
        // Repeating the update also redraws the alarm rows, so their unset label picks up the
        // current text.
        updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAlarmDisplay();
    }

    public void updateTimeDisplay(boolean is24Hour) {
        // Does nothing until loadFragment has found both clock views, so a call from the dialog
        // before then is ignored.
        if (timeDisplay != null && dateDisplay != null) {
            if (is24Hour)
            {
                format = IceCalendarManager.getSimpleDateFormat("H:mm");
                timeDisplay.setDateString("H:mm");
                dateDisplay.setDateString("EEE, MMM dd yyyy");
            }
            else
            {
                // The clock pattern and the label format differ in 12-hour mode: 19:05 shows as
                // "7:05PM" on the clock but "7:05 PM" in the alarm rows. In 24-hour mode both show
                // "19:05".
                format = IceCalendarManager.getSimpleDateFormat("h:mm a");
                timeDisplay.setDateString("h:mma");
                dateDisplay.setDateString("EEE, MMM dd yyyy");
            }
            timeDisplay.updateClock();
            dateDisplay.updateClock();
            updateAlarmDisplay();
        }
    }

    private void updateAlarmDisplay() {
        // Skipped while detached from an activity.
        if (getActivity() != null) {
            // These keys are fixed per alarm, and they default to off and 0.
            boolean alarm1Status = IceCache.get(context, "AlarmStatus1", false);
            boolean alarm2Status = IceCache.get(context, "AlarmStatus2", false);
            long alarm1Time = IceCache.get(context, "AlarmMSTime1", 0L);
            long alarm2Time = IceCache.get(context, "AlarmMSTime2", 0L);

            // The status only sets the icon's activated state and the time label is handled
            // separately, so a stored time can show while the icon is inactive.
            if (alarm1Status) {
                IceLogger.d(TAG, "Alarm 1 status is true");
                alarmImageButton1.setActivated(true);
            } else {
                alarmImageButton1.setActivated(false);
            }

            if (alarm2Status) {
                IceLogger.d(TAG, "Alarm 2 status is true");
                alarmImageButton2.setActivated(true);
            } else {
                alarmImageButton2.setActivated(false);
            }

            // A time of 0 shows the unset label; any other value is printed with format.
            if (alarm1Time == 0) {
                IceLogger.d(TAG, "Alarm1 is 0");
                alarmTimeLabel1.setText(IceDescriptions.get("dashboard", "alarmUnsetLabel"));
            }
            else {
                alarmTimeLabel1.setText(IceCalendarManager.printDateTimeForDisplay(
                        IceCalendarManager.getTrimmedInstance().withMillis(alarm1Time),
                        format));
            }

            if (alarm2Time == 0) {
                IceLogger.d(TAG, "Alarm2 is 0");
                alarmTimeLabel2.setText(IceDescriptions.get("dashboard", "alarmUnsetLabel"));
            }
            else {
                alarmTimeLabel2.setText(IceCalendarManager.printDateTimeForDisplay(
                        IceCalendarManager.getTrimmedInstance().withMillis(alarm2Time),
                        format));
            }
        }
    }
}
