/*
 * Manages the two clock alarms through one process-wide instance. setAlarmNumber picks which alarm
 * the following setAlarm, clearAlarm and checkAlarmExists calls act on, so callers must select the
 * number first. Each alarm keeps its time, sound and on/off flag in IceCache under keys ending in
 * its number, and the system AlarmManager sends a broadcast to AlarmReceiver at that time. The
 * receiver checks the stored flag, plays the sound, clears the stored alarm and notifies the
 * single listener. Previews use the same player field, so a preview and a ringing alarm replace
 * each other.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * The two alarms of the dashboard clock. Each is stored under "AlarmMSTime"+n, "AlarmStatus"+n and "AlarmSound"+n,
 * scheduled with the AlarmManager, and rung by {@link AlarmReceiver}, which plays its sound.
 */
public class IceAlarmManager {
    public static final String TAG = "IceAlarmManager";
    private static final IceAlarmManager INSTANCE = new IceAlarmManager();
    private static final String EXTRA_NUMBER = "alarmNumber";

    /**
     * The three key fields follow this number; change it only through setAlarmNumber so that all
     * four stay in step.
     */
    public int alarmNumber = 1;
    public String alarmTimeKey = "AlarmMSTime1";
    public String alarmSoundKey = "AlarmSound1";
    private String alarmStatusKey = "AlarmStatus1";
    private OnAlarmSetListener onAlarmSetListener;
    private MediaPlayer player;

    public interface OnAlarmSetListener {
        void onAlarmSet(int alarmNumber);
    }

    public static IceAlarmManager getInstance() {
        return INSTANCE;
    }

    /** Chooses the alarm (1 or 2) that the next calls work on. */
    public void setAlarmNumber(int alarmNumber) {
        this.alarmNumber = alarmNumber;
        alarmTimeKey = "AlarmMSTime" + alarmNumber;
        alarmSoundKey = "AlarmSound" + alarmNumber;
        alarmStatusKey = "AlarmStatus" + alarmNumber;
    }

    public void setOnAlarmSetListener(OnAlarmSetListener listener) {
        onAlarmSetListener = listener;
    }

    /** Whether the other alarm is on at the same time. */
    public boolean checkAlarmExists(Context context, long timeMillis) {
        // Any number other than 1 treats alarm 1 as its partner, so 2 and 3 both compare against
        // alarm 1.
        int other = alarmNumber == 1 ? 2 : 1;
        // True only when the partner is on and stored at exactly this millisecond; a cleared
        // partner holds 0 and false, so it never matches.
        return IceCache.get(context, "AlarmStatus" + other, false) && IceCache.get(context, "AlarmMSTime" + other, 0L) == timeMillis;
    }

    public void setAlarm(Context context, int sound, long timeMillis) {
        // The cache is written before scheduling, so AlarmReceiver finds the status true when the
        // broadcast arrives.
        IceCache.put(context, alarmTimeKey, timeMillis);
        IceCache.put(context, alarmSoundKey, sound);
        IceCache.put(context, alarmStatusKey, true);
        // RTC_WAKEUP fires at the wall-clock millisecond and wakes the device; setting the same
        // number again replaces the earlier alarm because the PendingIntent matches.
        alarmManager(context).setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent(context, alarmNumber));
        IceLogger.d(TAG, "alarm " + alarmNumber + " set for " + timeMillis);
        notifySet(alarmNumber);
    }

    public void clearAlarm(Context context) {
        // Cancelling works because pendingIntent rebuilds an equal intent with the same request
        // code; expire then clears the flag, so a broadcast already under way is ignored by the
        // receiver.
        alarmManager(context).cancel(pendingIntent(context, alarmNumber));
        expire(context, alarmNumber);
        notifySet(alarmNumber);
    }

    public void previewAlarm(Context context, int sound) {
        play(context, sound);
    }

    public synchronized void stopPreview(Context context) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private synchronized void play(Context context, int sound) {
        // Releases any earlier preview or ringing sound first, so at most one player exists at a
        // time.
        stopPreview(context);
        // MediaPlayer.create returns null when the resource cannot be prepared, which leaves
        // player null and nothing playing.
        player = MediaPlayer.create(context, sound);
        if (player != null) {
            player.start();
        }
    }

    private static void expire(Context context, int number) {
        IceCache.put(context, "AlarmMSTime" + number, 0L);
        IceCache.put(context, "AlarmStatus" + number, false);
    }

    private void notifySet(int number) {
        if (onAlarmSetListener != null) {
            onAlarmSetListener.onAlarmSet(number);
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, int number) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_NUMBER, number);
        // The alarm number is the request code, which gives alarms 1 and 2 separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extra of an existing one, and
        // FLAG_IMMUTABLE keeps senders from altering it.
        return PendingIntent.getBroadcast(context, number, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Rings an alarm that is due: plays its sound and marks it done. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra is treated as alarm 1.
            int number = intent.getIntExtra(EXTRA_NUMBER, 1);
            // A cleared alarm has its status false, so a stale broadcast returns here without
            // sounding.
            if (!IceCache.get(context, "AlarmStatus" + number, false)) {
                return;
            }
            IceLogger.d(TAG, "alarm " + number + " rings");
            // Plays with the application context because the player outlives this broadcast, and
            // through the shared instance so stopPreview can silence it.
            INSTANCE.play(context.getApplicationContext(), IceCache.get(context, "AlarmSound" + number, 0));
            // The alarm is marked done after ringing, so checkAlarmExists and the listener see it
            // as off.
            expire(context, number);
            INSTANCE.notifySet(number);
        }
    }
}
