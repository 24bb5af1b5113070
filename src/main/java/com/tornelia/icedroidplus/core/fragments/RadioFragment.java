/*
 * Runs the dashboard radio panel: it ties a volume SeekBar and two step buttons to the system
 * music stream, lets the play button start or stop playback through the IceRadioManager singleton,
 * and shows the current station, its genre or country filter, and the sleep timer countdown. The
 * manager reports loading, start, pause, failure, sleep and timer ticks through listeners that are
 * added in onCreateView and removed in onDestroyView. Each callback hands its view updates to
 * safeRunOnUiThread. A volume broadcast receiver is registered in onResume and unregistered in
 * onPause, so the bar follows outside volume changes only while the fragment is resumed.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.domain.RadioStation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;

import java.util.concurrent.Executor;

public class RadioFragment extends BaseIceFragment {
    public final static String TAG = "RadioFragment";
    private SeekBar volume;
    private AudioManager audioManager;
    /**
     * These views are looked up in loadFragment and stay null until it has run.
     */
    private TextViewPlus volumeLabel,filterName,stationName,sleepTimerLabel,sleepTimerMinutesLabel,sleepTimerRemainingMinutesLabel;
    private Button play;
    private ProgressBar playProgress;
    /**
     * Starts empty, so updateSleepTimerLabel shows a blank off label until setIceDescriptions
     * fills in the localized text.
     */
    private String sleepTimerOffLabel = "";

    public RadioFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.radio_fragment_layout);

        // The listeners are kept in fields so that the very same instances can be passed to the
        // remove calls in onDestroyView.
        IceRadioManager.getInstance().setOnRadioStartListener(radioStartListener);
        IceRadioManager.getInstance().setOnRadioPauseListener(radioPauseListener);
        IceRadioManager.getInstance().setOnPlaybackFailedListener(playbackFailedListener);
        IceRadioManager.getInstance().setOnRadioLoadingListener(radioLoadingListener);
        IceRadioManager.getInstance().setOnSleepListener(sleepListener);
        IceRadioManager.getInstance().setOnSleepTimerTickListener(sleepChangedListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listeners once the view is gone stops the singleton from calling back into
        // views this fragment no longer shows.
        IceRadioManager.getInstance().removeOnRadioStartListener(radioStartListener);
        IceRadioManager.getInstance().removeOnRadioPauseListener(radioPauseListener);
        IceRadioManager.getInstance().removeOnPlaybackFailedListener(playbackFailedListener);
        IceRadioManager.getInstance().removeOnRadioLoadingListener(radioLoadingListener);
        IceRadioManager.getInstance().removeOnSleepListener(sleepListener);
        IceRadioManager.getInstance().removeOnSleepTimerTickListener(sleepChangedListener);
    }

    @Override
    public void loadFragment() {
        // All volume work here uses STREAM_MUSIC, so the bar, the buttons and the receiver all act
        // on the same stream.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //sets the initial volume
        volume = (SeekBar) view.findViewById(R.id.radiofragment_volume);
        volume.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
        // Setting the bar's maximum to the stream's maximum makes progress equal the volume index
        // one to one; for example, with a maximum of 15, progress 7 is index 7.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        //Sets the seek bar listener
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The fromUser flag is ignored, so a programmatic setProgress from the receiver
                // also writes the volume back; it writes the value just read, so the level does
                // not change. Flag 0 keeps the system volume panel hidden.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button volumeUp = (Button) view.findViewById(R.id.radiofragment_volumeup);
        volumeUp.setBackground(mTheme.radioVolumeUpIconDashboard(context));
        // This only moves the stream one step; the bar catches up through the
        // VOLUME_CHANGED_ACTION receiver, not from here.
        volumeUp.setOnClickListener(view -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0));


        Button volumeDown = (Button) view.findViewById(R.id.radiofragment_volumedown);
        volumeDown.setBackground(mTheme.radioVolumeDownIconDashboard(context));
        volumeDown.setOnClickListener(view -> {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        });

        volumeLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_volumelabel);

        play = (Button) view.findViewById(R.id.radiofragment_play);
        play.setBackground(mTheme.radioPlayButtonSelector(context));
        play.setOnClickListener((v) -> {
            //Toggles playback, or opens the station list when nothing can be played
            if( IceRadioManager.getInstance().currentStation == null || !IceRadioManager.getInstance().playOrPauseRadio()) {
                launchStations();
            }
        });

        playProgress = (ProgressBar) view.findViewById(R.id.radiofragment_playprogress);
        filterName = (TextViewPlus) view.findViewById(R.id.radiofragment_genre);
        stationName = (TextViewPlus) view.findViewById(R.id.radiofragment_stationname);
        stationName.setOnClickListener((v) -> {
            launchStations();
        });

        // This runs before the sleep timer labels are assigned, which works because it only
        // touches filterName and stationName.
        onStationChange();

        sleepTimerLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerlabel);
        sleepTimerRemainingMinutesLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerremainingminutes);
        sleepTimerMinutesLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerminuteslabel);

        LinearLayout sleepLabelLayout = (LinearLayout) view.findViewById(R.id.radiofragment_timerlabellayout);
        sleepLabelLayout.setOnClickListener((v1) -> launchStations());

        // Sets the first icon from the manager's state, since playback may already be running when
        // the view is rebuilt.
        if (!IceRadioManager.getInstance().isPlaying()) {
            play.setBackground(mTheme.radioPlayButtonSelector(context));
        } else {
            play.setBackground(mTheme.radioStopButtonSelector(context));
        }

        // The cached "radio_status" flag (default false) triggers one playOrPauseRadio toggle and
        // is then reset, so the next load does not toggle again.
        if(IceCache.get(getActivity(), "radio_status", false)){
            IceRadioManager.getInstance().playOrPauseRadio();
            IceCache.put(getActivity(), "radio_status", false);
        }
    }

    /**
     * Picks the filter text from filteringByGenre, using the genre name if true and the country
     * name if false. Without a station it hides the filter and shows the unset-station text.
     */
    private void onStationChange() {
        //Shows the current station and its filter, if a station is set
        if(IceRadioManager.getInstance().currentStation != null) {
            if (IceRadioManager.getInstance().filteringByGenre) {
                filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
                filterName.setVisibility(View.VISIBLE);
            }
            else {
                filterName.setText(IceRadioManager.getInstance().currentCountry.country);
                filterName.setVisibility(View.VISIBLE);
            }
            stationName.setText(IceRadioManager.getInstance().currentStation.name);
        }
        else {
            filterName.setVisibility(View.GONE);
            stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));
        }
    }

    /**
     * Sets placeholder texts first; onStationChange at the end then overwrites the filter and
     * station labels when a station is set, so that call must stay last.
     */
    @Override
    protected void setIceDescriptions() {
        volumeLabel.setText(IceDescriptions.get("dashboard", "radioVolumeLabel"));

        filterName.setText(IceDescriptions.get("dashboard", "radioUnsetFilterLabel"));

        stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));

        sleepTimerLabel.setText(IceDescriptions.get("dashboard", "radioSleepTimerLabel") + " :");

        sleepTimerMinutesLabel.setText(IceDescriptions.get("dashboard", "dashboardMinutesLabel"));

        sleepTimerOffLabel = IceDescriptions.get("dashboard", "radioSleepTimerOffLabel");

        // Refreshes the timer label now that sleepTimerOffLabel holds its localized text.
        updateSleepTimerLabel(IceRadioManager.getInstance().getMinsRemaining());

        onStationChange();
    }

    /**
     * Keeps the bar in step with volume changes made outside this fragment, such as hardware keys
     * or the step buttons.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    /**
     * Ends the loading state: hides the spinner, re-enables play and shows the stop icon, then
     * refreshes the station labels for the station that started.
     */
    private IceRadioManager.OnRadioStartListener radioStartListener = radioStation -> safeRunOnUiThread(() -> {
        playProgress.setVisibility(View.INVISIBLE);
        play.setEnabled(true);
        play.setBackground(mTheme.radioStopButtonSelector(context));

        onStationChange();
    });

    private IceRadioManager.OnRadioPauseListener radioPauseListener = () -> safeRunOnUiThread(() -> play.setBackground(mTheme.radioPlayButtonSelector(context)));

    /**
     * Play is disabled while a station loads so that a second tap cannot toggle playback mid-load.
     */
    private IceRadioManager.OnRadioLoadingListener radioLoadingListener = radioStation -> safeRunOnUiThread(() -> {
        playProgress.setVisibility(View.VISIBLE);
        play.setEnabled(false);

        onStationChange();
    });

    /**
     * Undoes the loading state and shows a toast whose text is formatted with the failed station's
     * name.
     */
    private IceRadioManager.OnPlaybackFailedListener playbackFailedListener = radioStation -> safeRunOnUiThread(() -> {
        playProgress.setVisibility(View.INVISIBLE);
        play.setEnabled(true);
        play.setBackground(mTheme.radioPlayButtonSelector(context));
        String failedMsg = getString(R.string.radio_station_unavailable,radioStation.name);

        Toast.makeText(getActivity(), failedMsg, Toast.LENGTH_LONG).show();
    });

    /**
     * When the sleep timer stops playback, only the icon goes back to play.
     */
    private IceRadioManager.OnSleepListener sleepListener = () -> safeRunOnUiThread(() -> play.setBackground(mTheme.radioPlayButtonSelector(context)));

    private IceRadioManager.OnSleepTimerTick sleepChangedListener = minutesRemaining -> safeRunOnUiThread(() -> updateSleepTimerLabel(minutesRemaining));

    /**
     * A count shows only if the timer runs and more than zero minutes remain; for example, 12
     * shows "12" with the minutes label, while 0, or a stopped timer, hides the minutes label and
     * shows the off text. The Long is unboxed for the comparison.
     */
    private void updateSleepTimerLabel(Long minutesRemaining) {
        if (IceRadioManager.getInstance().isSleepTimerRunning() && minutesRemaining > 0) {
            sleepTimerRemainingMinutesLabel.setText(String.valueOf(minutesRemaining));
            sleepTimerMinutesLabel.setVisibility(View.VISIBLE);
        } else {
            sleepTimerMinutesLabel.setVisibility(View.GONE);
            sleepTimerRemainingMinutesLabel.setText(sleepTimerOffLabel);
        }
    }

    /**
     * The dialog shows at once, and the station data is fetched afterwards and pushed into it when
     * it arrives.
     */
    private void launchStations() {
        //Launch the dialog fragment
        RadioStationDialogFragment dialog = new RadioStationDialogFragment();
        dialog.setOnRadioStationDialogFragmentDismissListener(() -> {
            //Resyncs the volume bar once the dialog closes
            if (volume != null) {
                volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        });
        // The tag given here is the one the fetch callback uses to find the dialog again.
        dialog.show(getFragmentManager(),"RadioStationDialogFragment");

        //Retrieve the radio data
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        // The request runs on the AsyncTask pool to keep network work off the main thread; if the
        // response is not a success, the dialog gets no data.
        executor.execute(() -> {
            ServiceResponse r = Utility.get(GlobalSettings.getInstance().feedsUrl + "radio/radio.json");
            if (r.success()) {
                //Parse
                Radio radio = Radio.parseJson(r.mResponse);

                //Put the radio on the fragment
                safeRunOnUiThread(() -> {
                    // Looking the dialog up by tag, not reusing the local reference, means a
                    // dialog dismissed before the data arrives is not found, and the update is
                    // skipped.
                    RadioStationDialogFragment dialogFragment1 = (RadioStationDialogFragment) getFragmentManager().findFragmentByTag("RadioStationDialogFragment");
                    if (dialogFragment1 != null) {
                        dialogFragment1.setRadio(radio);
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so the error is logged instead
        // of crashing the pause.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
            IceLogger.e(TAG,"error on volume receiver unregistration",e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This is the system's volume change action; registration is paired with the
            // unregistration in onPause.
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        }catch (Exception e){
            IceLogger.e(TAG,"error on volume receiver registration",e);
        }
    }
}
