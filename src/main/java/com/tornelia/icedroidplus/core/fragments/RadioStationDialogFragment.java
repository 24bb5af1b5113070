/*
 * Shows a dialog for browsing radio stations grouped by genre or by country, starting playback of
 * a tapped station, setting the music-stream volume and picking a sleep timer. All lasting
 * selection state sits in the IceRadioManager singleton: filter mode, current genre, country and
 * station, their list positions and the sleep timer choice. Because of that, a reopened dialog
 * rebuilds the same view. loadFragment binds views and handlers and restores from the manager,
 * while setRadio fills the two lists when radio data is handed in. Playback events come back
 * through five manager listeners that are registered in onCreateView, removed in onDestroyView,
 * and do their view work through runOnUiThread.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.RadioCountryAdapter;
import com.tornelia.icedroidplus.core.adapters.RadioGenreAdapter;
import com.tornelia.icedroidplus.core.adapters.RadioStationAdapter;
import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.domain.RadioCountry;
import com.tornelia.icedroidplus.core.domain.RadioGenre;
import com.tornelia.icedroidplus.core.domain.RadioStation;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;

public class RadioStationDialogFragment extends BaseIceDialogFragment {
    /**
     * Log tag used when the volume receiver fails to register or unregister.
     */
    public static final String TAG = "RadioStationDialogFragment";

    /**
     * Called only from the close button handler, just before dismiss(); other ways of closing the
     * dialog do not notify it.
     */
    private OnRadioStationDialogFragmentDismissListener
            radioStationDialogFragmentDismissListener;

    /**
     * Filter-list positions the user has chosen locally. They reach the manager's
     * currentGenreSelection and currentCountrySelection only when a station is tapped, so browsing
     * filters without picking a station leaves the saved state unchanged.
     */
    private int localGenreSelection;
    private int localCountrySelection;

    /**
     * Radio data backing both lists. setRadio also mirrors it into the manager, which lets a later
     * loadFragment restore from it.
     */
    private Radio radio;

    private AudioManager audioManager;

    private TextViewPlus
            title,
            volumeLabel, filterName, stationName, sleepTimerLabel;

    private RadioButtonPlus genreFilter, locationFilter, sleepTimerOff;

    private ListView filters, stations;

    private SeekBar volume;

    private Button play;

    private ProgressBar playProgress, stationsProgress;

    /**
     * Re-reads the music stream volume on each volume-change broadcast so the seek bar follows
     * hardware keys and the +/- buttons. The resulting onProgressChanged writes back the same
     * volume the stream already has.
     */
    private BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // refresh volume seek bar
                    volume.setProgress(
                            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    );
                }
            };

    /**
     * Playback has started: hides the spinner, re-enables play (disabled by the loading listener),
     * switches to the stop look and refreshes the filter and station labels.
     */
    private IceRadioManager.OnRadioStartListener radioStartListener =
            new IceRadioManager.OnRadioStartListener() {
                @Override
                public void onStart(RadioStation station) {
                    getActivity().runOnUiThread(
                            () -> {
                                playProgress.setVisibility(View.INVISIBLE);
                                play.setEnabled(true);
                                play.setBackground(mTheme.radioStopButtonSelector(context));

                                onStationChange();
                            }
                    );
                }
            };

    /**
     * Only swaps the button to its play look; spinner visibility and the enabled state are left as
     * they are.
     */
    private IceRadioManager.OnRadioPauseListener radioPauseListener =
            new IceRadioManager.OnRadioPauseListener() {
                @Override
                public void onPause() {
                    getActivity().runOnUiThread(
                            () ->
                                    play.setBackground(
                                            mTheme.radioPlayButtonSelector(context)
                                    )
                    );
                }
            };

    /**
     * Undoes the loading state the same way as a start, but shows the play look and leaves the
     * labels untouched.
     */
    private IceRadioManager.OnPlaybackFailedListener playbackFailedListener =
            new IceRadioManager.OnPlaybackFailedListener() {
                @Override
                public void onPlaybackFailed(RadioStation station) {
                    getActivity().runOnUiThread(
                            () -> {
                                playProgress.setVisibility(View.INVISIBLE);
                                play.setEnabled(true);
                                play.setBackground(
                                        mTheme.radioPlayButtonSelector(context)
                                );
                            }
                    );
                }
            };

    /**
     * Shows the spinner and disables play until a start or failure callback re-enables it, so the
     * user cannot toggle playback while a station is loading. Labels refresh because the manager's
     * current station was just changed by the station click.
     */
    private IceRadioManager.OnRadioLoadingListener radioLoadingListener =
            new IceRadioManager.OnRadioLoadingListener() {
                @Override
                public void loading(RadioStation station) {
                    getActivity().runOnUiThread(
                            () -> {
                                playProgress.setVisibility(View.VISIBLE);
                                play.setEnabled(false);

                                onStationChange();
                            }
                    );
                }
            };

    /**
     * Sleep timer has fired; only the button look returns to play.
     */
    private IceRadioManager.OnSleepListener sleepListener =
            new IceRadioManager.OnSleepListener() {
                @Override
                public void onSleep() {
                    getActivity().runOnUiThread(
                            () ->
                                    play.setBackground(
                                            mTheme.radioPlayButtonSelector(context)
                                    )
                    );
                }
            };

    /**
     * Stores the data, dismisses when there is nothing to list, and otherwise fills the filter and
     * station lists for the current mode. When stations is still null, the views are not bound
     * yet, so only the field and the manager are updated and loadFragment later restores from
     * manager.radio.
     */
    public void setRadio(Radio radio) {
        this.radio = radio;
        IceRadioManager.getInstance().radio = radio;

        // Uses dismissAllowingStateLoss so the call still works if it arrives after the host's
        // state has been saved.
        if (this.radio.genres.isEmpty() && this.radio.countries.isEmpty())
            this.dismissAllowingStateLoss();
        else {
            if (this.stations != null) {
                // Mode fallback: genre mode with no genres switches to countries, and country mode
                // with no countries switches to genres. Since the both-empty case was handled
                // above, the chosen list is never empty. Example: genres empty, three countries,
                // genre mode on: the first check turns genre mode off, the second does not fire,
                // and the country branch runs.
                if (IceRadioManager.getInstance().filteringByGenre &&
                        this.radio.genres.isEmpty())
                    IceRadioManager.getInstance().filteringByGenre = false;
                if (!IceRadioManager.getInstance().filteringByGenre &&
                        this.radio.countries.isEmpty())
                    IceRadioManager.getInstance().filteringByGenre = true;

                if (IceRadioManager.getInstance().filteringByGenre) {
                    localGenreSelection =
                            IceRadioManager.getInstance().currentGenreSelection;
                    // A saved position can be past the end when the data set has shrunk. For
                    // example, a saved 5 with three genres becomes 0. Only the local copy is reset
                    // here, not the manager's stored selection.
                    if (localGenreSelection >= radio.genres.size())
                        localGenreSelection = 0;
                    // onStationChange reads the manager's currentGenre for the label, so it is set
                    // before the lists are built.
                    IceRadioManager.getInstance().currentGenre = this.radio.genres.get(localGenreSelection);

                    this.filters.setAdapter(
                            new RadioGenreAdapter(getActivity(), this.radio.genres)
                    );
                    // Items can only be checked once an adapter is attached, so this follows
                    // setAdapter.
                    this.filters.setItemChecked(localGenreSelection, true);
                    this.stations.setAdapter(
                            new RadioStationAdapter(
                                    getActivity(),
                                    IceRadioManager.getInstance().currentGenre.stations
                            )
                    );
                } else {
                    localCountrySelection =
                            IceRadioManager.getInstance().currentCountrySelection;
                    // Same clamp as the genre branch, applied to the country position.
                    if (localCountrySelection >= radio.countries.size())
                        localCountrySelection = 0;
                    IceRadioManager.getInstance().currentCountry =
                            this.radio.countries.get(localCountrySelection);

                    this.filters.setAdapter(
                            new RadioCountryAdapter(getActivity(), this.radio.countries)
                    );
                    this.filters.setItemChecked(localCountrySelection, true);
                    this.stations.setAdapter(
                            new RadioStationAdapter(
                                    getActivity(),
                                    IceRadioManager.getInstance().currentCountry.stations
                            )
                    );
                }
                // Restores the station highlight and scrolls to it, using the position saved by
                // the last station click.
                this.stations.setItemChecked(
                        IceRadioManager.getInstance().currentStationSelection, true
                );
                this.stations.smoothScrollToPosition(
                        IceRadioManager.getInstance().currentStationSelection
                );

                // Data has arrived, so the list spinner is hidden and the two filter toggles that
                // loadFragment disabled are enabled.
                if (this.stationsProgress != null) {
                    this.stationsProgress.setVisibility(View.GONE);
                    this.genreFilter.setEnabled(true);
                    this.locationFilter.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setIceDescriptions() {
        this.title.setText(IceDescriptions.get("dashboard", "radioLabel"));
        this.volumeLabel.setText(IceDescriptions.get("dashboard", "radioVolumeLabel"));
        this.genreFilter.setText(IceDescriptions.get("dashboard", "radioGenreLabel"));
        this.locationFilter.setText(IceDescriptions.get("dashboard", "radioLocationLabel"));
        this.filterName.setText(IceDescriptions.get("dashboard", "radioUnsetFilterLabel"));
        this.stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));
        this.sleepTimerLabel.setText(IceDescriptions.get("dashboard", "radioSleepTimerLabel"));
        this.sleepTimerOff.setText(IceDescriptions.get("dashboard", "radioSleepTimerOffLabel"));

        onStationChange();
    }

    /**
     * With a current station, shows the genre or country name for the active mode plus the station
     * name. Without one, hides the filter name and shows the unset placeholder. The genre or
     * country it reads must be non-null whenever a station is set; the station click sets both
     * from the station itself.
     */
    private void onStationChange() {
        if (IceRadioManager.getInstance().currentStation != null) {
            if (IceRadioManager.getInstance().filteringByGenre) {
                this.filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
                this.filterName.setVisibility(View.VISIBLE);
            } else {
                this.filterName.setText(IceRadioManager.getInstance().currentCountry.country);
                this.filterName.setVisibility(View.VISIBLE);
            }
            this.stationName.setText(IceRadioManager.getInstance().currentStation.name);
        } else {
            this.filterName.setVisibility(View.GONE);
            this.stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The transparent window background lets only the inflated layout's own drawables show as
        // the dialog's shape.
        super.onCreateView(inflater, R.layout.radio_station_fragment_layout);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The manager can now call back into this dialog's views; the same instances are removed
        // in onDestroyView.
        IceRadioManager.getInstance().setOnRadioStartListener(radioStartListener);
        IceRadioManager.getInstance().setOnRadioPauseListener(radioPauseListener);
        IceRadioManager.getInstance().setOnPlaybackFailedListener(playbackFailedListener);
        IceRadioManager.getInstance().setOnRadioLoadingListener(radioLoadingListener);
        IceRadioManager.getInstance().setOnSleepListener(sleepListener);

        // view is the field filled by the base class's onCreateView call above.
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes exactly the instances added in onCreateView, so the manager stops touching views
        // that are being destroyed.
        IceRadioManager.getInstance().removeOnRadioStartListener(radioStartListener);
        IceRadioManager.getInstance().removeOnRadioPauseListener(radioPauseListener);
        IceRadioManager.getInstance().removeOnPlaybackFailedListener(playbackFailedListener);
        IceRadioManager.getInstance().removeOnRadioLoadingListener(radioLoadingListener);
        IceRadioManager.getInstance().removeOnSleepListener(sleepListener);
    }

    @Override
    protected void loadFragment() {
        this.title =
                (TextViewPlus) this.view.findViewById(R.id.radiostationfragment_title);

        // get audio manager
        this.audioManager =
                (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);

        this.volume =
                (SeekBar) this.view.findViewById(R.id.radiostationfragment_volume);
        this.volume.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
        // The seek bar range equals the stream's own volume steps, so a progress value can be
        // passed straight to setStreamVolume.
        this.volume.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.volume.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Applies every progress change, user-made or programmatic, because fromUser is not
        // checked. Flag 0 asks the system not to show its own volume UI.
        this.volume.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // set volume
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, progress, 0
                        );
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        ((Button) this.view.findViewById(R.id.radiostationfragment_volumeup))
                .setOnClickListener(
                        view -> this.audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0
                        )
                );

        ((Button) this.view.findViewById(R.id.radiostationfragment_volumedown))
                .setOnClickListener(
                        view ->
                                this.audioManager.adjustStreamVolume(
                                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0
                                )
                );

        this.volumeLabel =
                (TextViewPlus) this.view.findViewById(R.id.radiostationfragment_volumelabel);

        // Left half of the genre/location toggle pair; the location toggle uses the right-end
        // background.
        this.genreFilter =
                (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_genrefilter);
        this.genreFilter.setBackground(mTheme.buttonBgLeftCheckedSelector(context));
        this.genreFilter.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // Both filter toggles start disabled. They are enabled once the station lists are filled.
        this.genreFilter.setEnabled(false);

        this.locationFilter =
                (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_locationfilter);
        this.locationFilter.setBackground(mTheme.buttonBgRightCheckedSelector(context));
        this.locationFilter.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // Like the genre toggle, this stays disabled until the lists are filled.
        this.locationFilter.setEnabled(false);

        // The initial check is set before the change listeners are attached, so it does not
        // trigger list rebuilding while filters is still unbound.
        if (IceRadioManager.getInstance().filteringByGenre)
            this.genreFilter.setChecked(true);
        else this.locationFilter.setChecked(true);
        // Acts only on becoming checked and only when radio data with genres exists; otherwise the
        // lists stay as they are. Unlike a filter-list click, it writes the clamped position
        // straight into the manager and makes the saved genre current.
        this.genreFilter.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked && this.radio != null &&
                            this.radio.genres != null &&
                            this.radio.genres.size() > 0) {
                        IceRadioManager.getInstance().filteringByGenre = true;
                        // This reuses the saved genre position and, like setRadio, resets it to 0
                        // when it is past the end.
                        if (IceRadioManager.getInstance().currentGenreSelection >=
                                this.radio.genres.size())
                            IceRadioManager.getInstance().currentGenreSelection = 0;
                        IceRadioManager.getInstance().currentGenre =
                                this.radio.genres.get(
                                        IceRadioManager.getInstance().currentGenreSelection
                                );

                        this.filters.setAdapter(
                                new RadioGenreAdapter(getActivity(), this.radio.genres)
                        );
                        this.filters.setItemChecked(
                                IceRadioManager.getInstance().currentGenreSelection,
                                true
                        );
                        this.stations.setAdapter(
                                new RadioStationAdapter(
                                        getActivity(),
                                        IceRadioManager.getInstance().currentGenre.stations
                                )
                        );
                    }
                }
        );
        // Mirror of the genre toggle for countries, switching the manager to country mode.
        this.locationFilter.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked && this.radio != null &&
                            this.radio.countries != null &&
                            this.radio.countries.size() > 0) {
                        IceRadioManager.getInstance().filteringByGenre = false;
                        // Like the genre toggle, this resets a stored country position past the
                        // end to 0.
                        if (IceRadioManager.getInstance().currentCountrySelection >=
                                this.radio.countries.size())
                            IceRadioManager.getInstance().currentCountrySelection = 0;
                        IceRadioManager.getInstance().currentCountry =
                                this.radio.countries.get(
                                        IceRadioManager.getInstance().currentCountrySelection
                                );

                        this.filters.setAdapter(
                                new RadioCountryAdapter(getActivity(), this.radio.countries)
                        );
                        this.filters.setItemChecked(
                                IceRadioManager.getInstance().currentCountrySelection,
                                true
                        );
                        this.stations.setAdapter(
                                new RadioStationAdapter(
                                        getActivity(),
                                        IceRadioManager.getInstance().currentCountry.stations
                                )
                        );
                    }
                }
        );

        ((Button) this.view.findViewById(R.id.radiostationfragment_close))
                .setOnClickListener(
                        view -> {
                            // The listener is told first, then the dialog closes itself.
                            if (this.radioStationDialogFragmentDismissListener != null)
                                this.radioStationDialogFragmentDismissListener.onDismiss();
                            this.dismiss();
                        }
                );

        // A filter tap highlights the row and shows that group's stations. It records the position
        // only locally, and the manager's currentGenre or currentCountry is not changed, so the
        // filter label keeps showing the old group until a station is tapped.
        this.filters = (ListView) this.view.findViewById(R.id.radiostationfragment_filters);
        this.filters.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    this.filters.setItemChecked(position, true);

                    if (IceRadioManager.getInstance().filteringByGenre) {
                        RadioGenre data =
                                (RadioGenre) adapterView.getItemAtPosition(position);
                        this.localGenreSelection = position;
                        this.stations.setAdapter(
                                new RadioStationAdapter(getActivity(), data.stations)
                        );
                    } else {
                        RadioCountry data =
                                (RadioCountry) adapterView.getItemAtPosition(position);
                        this.localCountrySelection = position;
                        this.stations.setAdapter(
                                new RadioStationAdapter(getActivity(), data.stations)
                        );
                    }
                }
        );

        // A station tap saves the full selection into the manager before asking it to start the
        // station. When startRadio returns false, a long toast names the station.
        this.stations = (ListView) this.view.findViewById(R.id.radiostationfragment_stations);
        this.stations.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    RadioStation data =
                            (RadioStation) adapterView.getItemAtPosition(position);
                    this.stations.setItemChecked(position, true);

                    IceRadioManager.getInstance().currentStation = data;
                    // Both genre and country are taken from the station, so onStationChange has a
                    // valid label in either mode.
                    IceRadioManager.getInstance().currentGenre = data.genre;
                    IceRadioManager.getInstance().currentCountry = data.country;
                    IceRadioManager.getInstance().currentStationSelection = position;
                    // Local filter positions become the saved ones only here, tying the saved
                    // filter to the group the playing station came from.
                    IceRadioManager.getInstance().currentGenreSelection =
                            this.localGenreSelection;
                    IceRadioManager.getInstance().currentCountrySelection =
                            this.localCountrySelection;

                    if (!IceRadioManager.getInstance().startRadio(data))
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.radio_station_unavailable, data.name),
                                Toast.LENGTH_LONG
                        ).show();
                }
        );
        this.stationsProgress =
                (ProgressBar) this.view.findViewById(R.id.radiostationfragment_stationsprogress);

        // When reopened after a radio was already loaded, the lists are restored from the
        // manager's saved state instead of waiting for setRadio. If currentGenre or
        // currentCountry is not yet set for the active mode, setRadio builds the lists instead.
        if (IceRadioManager.getInstance().radio != null) {
            this.radio = IceRadioManager.getInstance().radio;
            this.localGenreSelection = IceRadioManager.getInstance().currentGenreSelection;
            this.localCountrySelection = IceRadioManager.getInstance().currentCountrySelection;

            // The ternary picks the current-group field for the active mode. When that field is
            // null, setRadio applies its fallback and clamping; otherwise the saved adapters and
            // positions are rebuilt directly.
            if (IceRadioManager.getInstance().filteringByGenre
                    ? IceRadioManager.getInstance().currentGenre == null
                    : IceRadioManager.getInstance().currentCountry == null)
                setRadio(this.radio);
            else if (IceRadioManager.getInstance().filteringByGenre) {
                this.filters.setAdapter(
                        new RadioGenreAdapter(getActivity(), this.radio.genres)
                );
                this.filters.setItemChecked(
                        IceRadioManager.getInstance().currentGenreSelection,
                        true
                );
                this.filters.smoothScrollToPosition(
                        IceRadioManager.getInstance().currentGenreSelection
                );
                this.stations.setAdapter(
                        new RadioStationAdapter(
                                getActivity(),
                                IceRadioManager.getInstance().currentGenre.stations
                        )
                );
            } else {
                this.filters.setAdapter(
                        new RadioCountryAdapter(getActivity(), this.radio.countries)
                );
                this.filters.setItemChecked(
                        IceRadioManager.getInstance().currentCountrySelection,
                        true
                );
                this.filters.smoothScrollToPosition(
                        IceRadioManager.getInstance().currentCountrySelection
                );
                this.stations.setAdapter(
                        new RadioStationAdapter(
                                getActivity(),
                                IceRadioManager.getInstance().currentCountry.stations
                        )
                );
            }
            // Runs after both paths, so the station highlight and scroll are set from the saved
            // position whichever way the lists were built.
            this.stations.setItemChecked(
                    IceRadioManager.getInstance().currentStationSelection,
                    true
            );
            this.stations.smoothScrollToPosition(
                    IceRadioManager.getInstance().currentStationSelection
            );

            // Lists are filled here, so the spinner goes away and the toggles are enabled without
            // waiting for setRadio.
            this.stationsProgress.setVisibility(View.GONE);
            this.genreFilter.setEnabled(true);
            this.locationFilter.setEnabled(true);
        }

        this.play = (Button) this.view.findViewById(R.id.radiostationfragment_play);
        // Starts with the play look; the end of this method corrects it if the manager reports
        // playback.
        this.play.setBackground(mTheme.radioPlayButtonSelector(context));
        // Notifies the activity on the UI thread, then toggles playback on the shared pool. The
        // button and spinner update later through the manager listeners, not here.
        this.play.setOnClickListener(
                view -> {
                    ActivityAccess.getInstance().onPlayRadio();

                    // play or stop radio off the UI thread
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(
                            () -> IceRadioManager.getInstance().playOrPauseRadio()
                    );
                }
        );

        this.playProgress =
                (ProgressBar) this.view.findViewById(R.id.radiostationfragment_playprogress);

        // filterName and stationName must be bound before onStationChange, which writes to both.
        this.filterName =
                (TextViewPlus) this.view.findViewById(R.id.radiostationfragment_filter);
        this.stationName =
                (TextViewPlus) this.view.findViewById(R.id.radiostationfragment_stationname);
        onStationChange();

        this.sleepTimerLabel =
                (TextViewPlus) this.view.findViewById(R.id.radiostationfragment_timerlabel);

        this.sleepTimerOff =
                (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_timeroff);
        this.sleepTimerOff.setBackground(mTheme.buttonBgLeftCheckedSelector(context));
        this.sleepTimerOff.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // Each timer button is checked when its tag text equals the manager's saved selection
        // written as decimal text. For example, saved 30 matches a tag of "30".
        this.sleepTimerOff.setChecked(
                Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection)
                        .equals(this.sleepTimerOff.getTag())
        );
        // Only calls initiateSleepTimer when the manager already has a sleepTimer; the minute
        // buttons call it unconditionally. The value passed is parsed from the button's tag.
        this.sleepTimerOff.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked && IceRadioManager.getInstance().sleepTimer != null)
                        IceRadioManager.getInstance()
                                .initiateSleepTimer(
                                        Integer.parseInt(
                                                (String) compoundButton.getTag()
                                        )
                                );
                }
        );

        // The visible label is a formatted "30", but the value sent to the manager comes from the
        // tag, so label and tag are kept separately in step.
        RadioButtonPlus timer30 = (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_timer30);
        timer30.setBackground(mTheme.buttonBgStraightCheckedSelector(context));
        timer30.setTextColor(mTheme.buttonTextCheckedSelector(context));
        timer30.setText(IceNumberManager.formatNumber("30"));
        timer30.setChecked(
                Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection)
                        .equals(timer30.getTag())
        );
        // Reacts only to becoming checked, so the button unchecked by the group switch does not
        // call the manager.
        timer30.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked)
                        IceRadioManager.getInstance()
                                .initiateSleepTimer(
                                        Integer.parseInt(
                                                (String) compoundButton.getTag()
                                        )
                                );
                }
        );

        // Same set-up as the 30 button, with the middle-segment background.
        RadioButtonPlus timer60 = (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_timer60);
        timer60.setBackground(mTheme.buttonBgStraightCheckedSelector(context));
        timer60.setTextColor(mTheme.buttonTextCheckedSelector(context));
        timer60.setText(IceNumberManager.formatNumber("60"));
        timer60.setChecked(
                Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection)
                        .equals(timer60.getTag())
        );
        timer60.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked)
                        IceRadioManager.getInstance()
                                .initiateSleepTimer(
                                        Integer.parseInt(
                                                (String) compoundButton.getTag()
                                        )
                                );
                }
        );

        // Last segment in the row, using the right-end background to pair with the off button's
        // left end.
        RadioButtonPlus timer90 = (RadioButtonPlus) this.view.findViewById(R.id.radiostationfragment_timer90);
        timer90.setBackground(mTheme.buttonBgRightCheckedSelector(context));
        timer90.setTextColor(mTheme.buttonTextCheckedSelector(context));
        timer90.setText(IceNumberManager.formatNumber("90"));
        timer90.setChecked(
                Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection)
                        .equals(timer90.getTag())
        );
        // Same handler as the other minute buttons; the parsed tag value goes to
        // initiateSleepTimer.
        timer90.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    if (isChecked)
                        IceRadioManager.getInstance()
                                .initiateSleepTimer(
                                        Integer.parseInt(
                                                (String) compoundButton.getTag()
                                        )
                                );
                }
        );

        // check if radio is playing
        if (!IceRadioManager.getInstance().isPlaying())
            this.play.setBackground(mTheme.radioPlayButtonSelector(context));
        else this.play.setBackground(mTheme.radioStopButtonSelector(context));
    }

    /**
     * Unregisters the volume receiver while paused. A failure, such as unregistering a receiver
     * whose registration failed in onResume, is logged instead of thrown.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            this.getActivity()
                    .unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            IceLogger.e(TAG, "error on volume receiver unregistration");
        }
    }

    /**
     * Registers for the system volume-changed broadcast each time the dialog resumes, pairing with
     * the unregistration in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            this.getActivity()
                    .registerReceiver(
                            broadcastReceiver,
                            new IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                    );
        } catch (Exception e) {
            IceLogger.e(TAG, "error on volume receiver registration");
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off the close notification.
     */
    public void setOnRadioStationDialogFragmentDismissListener(
            OnRadioStationDialogFragmentDismissListener listener) {
        this.radioStationDialogFragmentDismissListener = listener;
    }

    /**
     * Lets the host react when the dialog is closed with its own close button.
     */
    public interface OnRadioStationDialogFragmentDismissListener {
        void onDismiss();
    }
}
