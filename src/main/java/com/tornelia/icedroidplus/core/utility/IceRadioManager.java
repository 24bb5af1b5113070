/*
 * Drives one MediaPlayer for the radio through a process-wide instance. Each change to the player
 * runs on the main thread through onMain, while isPlaying may be read from any thread through the
 * volatile flag. startRadio discards any previous player and prepares the stream asynchronously;
 * playback begins in the prepared callback. playOrPauseRadio toggles that player, or reloads the
 * stream when none is ready. The sleep timer pauses playback when it runs out, and each change is
 * pushed to the matching listener list, which panels add to and remove from.
 */
package com.tornelia.icedroidplus.core.utility;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.domain.RadioCountry;
import com.tornelia.icedroidplus.core.domain.RadioGenre;
import com.tornelia.icedroidplus.core.domain.RadioStation;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The internet radio: plays the chosen station's stream, keeps the choice and the sleep timer across the dashboard
 * panel and the station dialog, and tells every registered listener (each panel adds its own) what happens. The
 * player is only touched on the main thread; callers on other threads return at once.
 */
public class IceRadioManager {
    public static final String TAG = "IceRadioManager";
    private static final IceRadioManager INSTANCE = new IceRadioManager();
    /**
     * Milliseconds per minute; it is both the sleep timer's unit and its tick interval.
     */
    private static final long MINUTE = 60_000;

    public interface OnRadioStartListener { void onStart(RadioStation station); }
    public interface OnRadioPauseListener { void onPause(); }
    public interface OnPlaybackFailedListener { void onPlaybackFailed(RadioStation station); }
    public interface OnRadioLoadingListener { void loading(RadioStation station); }
    public interface OnSleepListener { void onSleep(); }
    public interface OnSleepTimerTick { void onTick(Long minutesRemaining); }

    public Radio radio;
    public RadioStation currentStation;
    public RadioGenre currentGenre;
    public RadioCountry currentCountry;
    public boolean filteringByGenre = true;
    public int currentGenreSelection;
    public int currentCountrySelection;
    public int currentStationSelection;
    /** Minutes of the running sleep timer, 0 when off. */
    public int currentSleepTimerSelection;
    public CountDownTimer sleepTimer;

    private MediaPlayer player;
    /**
     * True once the current player has finished preparing; it decides whether start() may be
     * called or the stream must be loaded again.
     */
    private boolean prepared;
    private volatile boolean playing;
    /**
     * elapsedRealtime value at which the sleep timer ends; this monotonic clock keeps the
     * countdown right when the wall clock is changed.
     */
    private long sleepEnd;

    /**
     * Copy-on-write lists let tell iterate a snapshot, so a listener may remove itself during a
     * callback without disturbing the loop.
     */
    private final List<OnRadioStartListener> startListeners = new CopyOnWriteArrayList<>();
    private final List<OnRadioPauseListener> pauseListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlaybackFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private final List<OnRadioLoadingListener> loadingListeners = new CopyOnWriteArrayList<>();
    private final List<OnSleepListener> sleepListeners = new CopyOnWriteArrayList<>();
    private final List<OnSleepTimerTick> tickListeners = new CopyOnWriteArrayList<>();

    public static IceRadioManager getInstance() {
        return INSTANCE;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Pauses a playing station, else plays the current one; false when no station is chosen. */
    public boolean playOrPauseRadio() {
        // The station is captured before the hop to the main thread, so the lambda acts on the
        // station chosen at call time even if currentStation changes meanwhile.
        RadioStation station = currentStation;
        if (station == null)
            return false;
        onMain(() -> {
            if (playing) {
                player.pause();
                playing = false;
                tell(pauseListeners, OnRadioPauseListener::onPause);
            } else if (player != null && prepared) {
                player.start();
                playing = true;
                tell(startListeners, l -> l.onStart(station));
            } else {
                startRadio(station);
            }
        });
        // True only means the request was accepted; called off the main thread, the toggle happens
        // later.
        return true;
    }

    /** Starts loading the station's stream (it plays once prepared); false when the station has no stream. */
    public boolean startRadio(RadioStation station) {
        if (station == null || station.url == null || station.url.isEmpty())
            return false;
        onMain(() -> {
            // Any earlier player is released first, so only one stream is open at a time.
            release();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Local reference for the data-source calls below. The callbacks instead compare
            // against the field: the prepared callback ignores a replaced player, and the error
            // callback releases only the current one.
            MediaPlayer loading = player;
            player.setOnPreparedListener(mp -> {
                // A replaced player may still finish preparing; this check stops it from starting
                // over the newer stream.
                if (mp != player)
                    return;
                prepared = true;
                mp.start();
                playing = true;
                tell(startListeners, l -> l.onStart(station));
            });
            player.setOnErrorListener((mp, what, extra) -> {
                IceLogger.e(TAG, "playback failed: " + station.name + " (" + what + ")");
                if (mp == player)
                    release();
                tell(failedListeners, l -> l.onPlaybackFailed(station));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });
            tell(loadingListeners, l -> l.loading(station));
            try {
                // setDataSource can throw for a bad URL or an I/O failure; prepareAsync returns at
                // once and reports through the callbacks above.
                loading.setDataSource(station.url);
                loading.prepareAsync();
            } catch (Exception e) {
                IceLogger.e(TAG, "cannot play " + station.url, e);
                release();
                tell(failedListeners, l -> l.onPlaybackFailed(station));
            }
        });
        return true;
    }

    /** Stops the radio after the given minutes; 0 turns the timer off. */
    public void initiateSleepTimer(int minutes) {
        onMain(() -> {
            // A running timer is cancelled first, so calling again restarts the countdown from the
            // new value instead of adding a second timer.
            if (sleepTimer != null)
                sleepTimer.cancel();
            sleepTimer = null;
            currentSleepTimerSelection = minutes;
            if (minutes > 0) {
                // For 30 minutes this is now plus 1,800,000 ms; multiplying by the long MINUTE
                // widens the int, so large minute counts do not overflow.
                sleepEnd = SystemClock.elapsedRealtime() + minutes * MINUTE;
                // Ticks once a minute, and each tick reports the rounded-up minutes computed from
                // sleepEnd rather than from millisUntilFinished.
                sleepTimer = new CountDownTimer(minutes * MINUTE, MINUTE) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tell(tickListeners, l -> l.onTick(getMinsRemaining()));
                    }

                    @Override
                    public void onFinish() {
                        sleepTimer = null;
                        currentSleepTimerSelection = 0;
                        // Only pauses, keeping the player prepared, so playOrPauseRadio can resume
                        // without reloading.
                        if (playing) {
                            player.pause();
                            playing = false;
                        }
                        tell(tickListeners, l -> l.onTick(0L));
                        tell(sleepListeners, OnSleepListener::onSleep);
                    }
                }.start();
            }
            // Reports the new value at once: the full minutes after starting, or 0 after turning
            // off, since sleepTimer is then null.
            tell(tickListeners, l -> l.onTick(getMinsRemaining()));
        });
    }

    public boolean isSleepTimerRunning() {
        return sleepTimer != null;
    }

    /** Whole minutes left on the sleep timer (rounded up), 0 when off. */
    public Long getMinsRemaining() {
        if (sleepTimer == null)
            return 0L;
        // Ceiling division: with 90,001 ms left, (90,001 + 59,999) / 60,000 = 2; exactly 60,000 ms
        // gives 1, and an end already past is clamped to 0.
        return Math.max(0, (sleepEnd - SystemClock.elapsedRealtime() + MINUTE - 1) / MINUTE);
    }

    private void release() {
        // Resetting prepared and playing together with the player keeps later toggles from calling
        // pause or start on a released object.
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        playing = false;
    }

    private void onMain(Runnable action) {
        // On the main thread the action finishes before onMain returns; elsewhere it is posted and
        // runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            new Handler(Looper.getMainLooper()).post(action);
    }

    private static <T> void tell(List<T> listeners, Consumer<T> call) {
        for (T listener : listeners)
            call.accept(listener);
    }

    /**
     * Adding the same listener twice makes it called twice; each remove drops one occurrence.
     */
    public void setOnRadioStartListener(OnRadioStartListener l) { startListeners.add(l); }
    public void removeOnRadioStartListener(OnRadioStartListener l) { startListeners.remove(l); }
    public void setOnRadioPauseListener(OnRadioPauseListener l) { pauseListeners.add(l); }
    public void removeOnRadioPauseListener(OnRadioPauseListener l) { pauseListeners.remove(l); }
    public void setOnPlaybackFailedListener(OnPlaybackFailedListener l) { failedListeners.add(l); }
    public void removeOnPlaybackFailedListener(OnPlaybackFailedListener l) { failedListeners.remove(l); }
    public void setOnRadioLoadingListener(OnRadioLoadingListener l) { loadingListeners.add(l); }
    public void removeOnRadioLoadingListener(OnRadioLoadingListener l) { loadingListeners.remove(l); }
    public void setOnSleepListener(OnSleepListener l) { sleepListeners.add(l); }
    public void removeOnSleepListener(OnSleepListener l) { sleepListeners.remove(l); }
    public void setOnSleepTimerTickListener(OnSleepTimerTick l) { tickListeners.add(l); }
    public void removeOnSleepTimerTickListener(OnSleepTimerTick l) { tickListeners.remove(l); }
}
