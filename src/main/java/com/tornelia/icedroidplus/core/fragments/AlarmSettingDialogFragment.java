/*
 * Dialog for choosing the time and sound of one alarm, the one whose number IceAlarmManager
 * currently holds. loadFragment reads the stored time and sound from IceCache and fills the time
 * picker and the sound list. After that, picker and list edits only update timeMillis and
 * soundChoice in memory, and the alarm is not stored until Save passes them to setAlarm. Save,
 * Cancel and Close each stop the sound preview first. Toggling 24-hour mode writes the global
 * setting and also refreshes the dashboard clock fragment.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornelia.android.widget.AlarmTimePicker;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AlarmSoundAdapter;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class AlarmSettingDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "AlarmSettingDialogFragment";

    private RadioButtonPlus hour12;
    private RadioButtonPlus hour24;
    private ButtonPlus saveButton;
    private ButtonPlus cancelButton;
    private ListView sounds;

    /**
     * Alarm time in epoch milliseconds; 0 from the cache means no stored time.
     */
    private long timeMillis;

    /**
     * Raw resource id of the chosen sound, not a list position; soundIndex is the matching row.
     */
    private int soundChoice;
    private int soundIndex = 0;
    /**
     * The order must match the labels added to soundsList below, because a list position indexes
     * this array directly.
     */
    private static final int[] ALARM_SOUNDS = new int[]{R.raw.ambient,
                                                        R.raw.birds,
                                                        R.raw.chill_out,
                                                        R.raw.digital,
                                                        R.raw.drums,
                                                        R.raw.guitar,
                                                        R.raw.ocean_waves,
                                                        R.raw.piano,
                                                        R.raw.red_alert,
                                                        R.raw.trance,};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.alarm_setting_dialog_fragment_layout);

        // Clears the window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    protected void loadFragment() {
        TextViewPlus alarmLabel = view.findViewById(R.id.alarmsettings_alarmlabeltextview);
        // Alarm number 1 gets the first label; any other number gets the second.
        alarmLabel.setText(IceDescriptions.get("dashboard",
                IceAlarmManager.getInstance().alarmNumber == 1 ? "alarm1Label" : "alarm2Label"));

        hour12 = view.findViewById(R.id.alarmsettings_12hrbutton);
        hour12.setBackground(mTheme.buttonBgLeftCheckedSelector(context));
        hour12.setTextColor(mTheme.buttonTextCheckedSelector(context));

        hour24 = view.findViewById(R.id.alarmsettings_24hrbutton);
        hour24.setBackground(mTheme.buttonBgRightCheckedSelector(context));
        hour24.setTextColor(mTheme.buttonTextCheckedSelector(context));
        boolean is24Hour = GlobalSettings.getInstance().is24Hour();
        // These are set before the listener below is attached, so the initial state writes no
        // setting and refreshes no clock.
        hour12.setChecked(!is24Hour);
        hour24.setChecked(is24Hour);

        saveButton = view.findViewById(R.id.alarmsettings_savebutton);
        saveButton.setBackground(mTheme.buttonBgPressedSelector(context));
        saveButton.setTextColor(mTheme.buttonTextPressedSelector(context));
        saveButton.setOnClickListener(v -> {
            IceAlarmManager.getInstance().stopPreview(context);
            // If the manager reports that an alarm already exists at this time, a message is shown
            // and the dialog stays open.
            if (!IceAlarmManager.getInstance().checkAlarmExists(context, timeMillis)) {
                IceAlarmManager.getInstance().setAlarm(context, soundChoice, timeMillis);
                getDialog().dismiss();
            } else {
                showMessageDialog(IceDescriptions.get("dashboard", "alarmDateUnavailableText"));
            }
        });

        cancelButton = view.findViewById(R.id.alarmsettings_cancelbutton);
        cancelButton.setBackground(mTheme.buttonRedBgPressedSelector(context));
        cancelButton.setOnClickListener(v -> {
            IceAlarmManager.getInstance().stopPreview(context);
            // Cancel clears the stored alarm; the close button below only dismisses the dialog and
            // keeps whatever was stored.
            IceAlarmManager.getInstance().clearAlarm(context);
            getDialog().dismiss();
        });

        ButtonPlus close = view.findViewById(R.id.alarmsettings_close);
        close.setOnClickListener(v -> {
            IceAlarmManager.getInstance().stopPreview(context);
            getDialog().dismiss();
        });

        AlarmTimePicker atp = view.findViewById(R.id.alarmsettings_timepicker);
        // The clock format is the app's own setting: the picker and the dashboard clock follow it.
        hour24.setOnCheckedChangeListener((button, checked) -> {
            // The listener fires on both checking and unchecking, and checked gives the new
            // 24-hour state.
            GlobalSettings.getInstance().set24Hour(checked);
            // The picker is reset from timeMillis, which by then holds the loaded or picked time.
            atp.setTime(Instant.ofEpochMilli(timeMillis).toDateTime(IceCalendarManager.getDateTimeZone()));
            Fragment clock = getFragmentManager().findFragmentById(R.id.dashboard_alarm);
            // instanceof is false for null, so a missing or different fragment is skipped.
            if (clock instanceof AlarmTimeDisplayFragment)
                ((AlarmTimeDisplayFragment) clock).updateTimeDisplay(checked);
        });
        timeMillis = IceCache.get(context, IceAlarmManager.getInstance().alarmTimeKey, (long)0);

        // With no stored sound, the first entry of ALARM_SOUNDS is the default.
        soundChoice = IceCache.get(context, IceAlarmManager.getInstance().alarmSoundKey, ALARM_SOUNDS[0]);
        IceLogger.d(TAG, "sound: " + Integer.toHexString(soundChoice));
        // Maps the stored resource id back to a list row; an unknown id checks row 0.
        for (int sound = 0; sound < ALARM_SOUNDS.length; sound++) {
            if (soundChoice ==  ALARM_SOUNDS[sound]) {
                soundIndex = sound;
                break;
            }
        }
        // A stored id that is no longer one of the sounds falls back to the checked row's sound.
        soundChoice = ALARM_SOUNDS[soundIndex];

        // Example: opened at 09:15 with no stored time, 08:00 today is already past, so tomorrow
        // at 08:00 is used; at 07:30 it stays today. Only timeMillis and the picker change, and
        // nothing is written to the cache here.
        if (timeMillis == 0) {
            // Default to the next 8am
            DateTime date = IceCalendarManager.getTrimmedInstance()
                    .withHourOfDay(8)
                    .withMinuteOfHour(0)
                    .withSecondOfMinute(0);
            if (IceCalendarManager.getTrimmedInstance().isAfter(date)) {
                date = date.plusDays(1);
            }
            timeMillis = date.getMillis();
            atp.setTime(date);
        }
        else {
            // A stored time is shown in the calendar manager's time zone.
            Instant instant = Instant.ofEpochMilli(timeMillis);
            DateTime dateTime = instant.toDateTime(IceCalendarManager.getDateTimeZone());
            atp.setTime(dateTime);
        }
        IceLogger.d(TAG, "time: " + timeMillis + ", " + new Date(timeMillis).toString());
        atp.setOnAlarmPickerChangedListener((hour, minute, amPm) -> {
            // Builds today at the picked hour and minute with seconds and milliseconds zeroed,
            // converting from 12-hour input when the global setting is 12-hour at the moment of
            // the change.
            DateTime calendar = IceCalendarManager.getTrimmedInstance()
                    .withHourOfDay(Integer.parseInt(hour))
                    .withMinuteOfHour(Integer.parseInt(minute))
                    .withSecondOfMinute(0)
                    .withMillisOfSecond(0);

            if (!GlobalSettings.getInstance().is24Hour()) {
                // 12-hour conversion: 12 AM becomes hour 0, 7 PM becomes 19 by adding 12, and 12
                // PM stays 12.
                if (amPm.equalsIgnoreCase("AM")) {
                    if (hour.equalsIgnoreCase("12"))
                        calendar = calendar.withHourOfDay(0);
                }
                else {
                    if (!hour.equalsIgnoreCase("12"))
                        calendar = calendar.plusHours(12);
                }
            }

            // A time already past today moves to tomorrow; for example, picking 06:30 at 22:00
            // gives 06:30 the next day.
            if (calendar.isBefore(IceCalendarManager.getTrimmedInstance())) {
                calendar = calendar.plusDays(1);
            }
            timeMillis = calendar.getMillis();
            IceLogger.d(TAG, "time changed to: "+ IceCalendarManager.printDateTime(calendar));
        });

        // Labels are added in the same order as ALARM_SOUNDS.
        List<String> soundsList = new ArrayList<>();
        soundsList.add(IceDescriptions.get("dashboard", "alarmAmbientLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmBirdsLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmChillLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmDigitalLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmDrumsLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmGuitarLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmOceanLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmPianoLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmRedAlertLabel"));
        soundsList.add(IceDescriptions.get("dashboard", "alarmTranceLabel"));

        sounds = view.findViewById(R.id.alarmsettings_soundchoicelistview);
        AlarmSoundAdapter adapter = new AlarmSoundAdapter(context, soundsList);
        sounds.setAdapter(adapter);
        // Checks the row that matched the stored sound, or row 0.
        sounds.setItemChecked(soundIndex, true);
        sounds.setOnItemClickListener((parent, view, position, id) -> {
            sounds.setItemChecked(position, true);
            soundChoice = ALARM_SOUNDS[position];
            // Selecting a row both records the choice and plays it as a preview; only Save stores
            // it.
            IceAlarmManager.getInstance().stopPreview(context);
            IceAlarmManager.getInstance().previewAlarm(context, soundChoice);
        });
    }

    @Override
    protected void setIceDescriptions() {
        // Uses fields assigned in loadFragment, which must run first or these calls hit null.
        hour12.setText(IceDescriptions.get("dashboard","alarm12HourLabel"));
        hour24.setText(IceDescriptions.get("dashboard","alarm24HourLabel"));
        saveButton.setText(IceDescriptions.get("dashboard","alarmConfirmationLabel"));
        cancelButton.setText(IceDescriptions.get("dashboard","alarmClearLabel"));
    }
}
