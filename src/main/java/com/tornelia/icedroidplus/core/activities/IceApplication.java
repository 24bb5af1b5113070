/*
 * Launch screen that prepares the app, then hands off to the dashboard or main activity. onCreate
 * applies window flags and cached settings, registers a session listener and requests permissions.
 * Any permission result starts a network check that retries on a timer, then loads remote settings
 * and validates them on a single background thread. Session creation reports success to
 * postDataLoaded, which picks the next activity. Failures show modal dialogs instead. With no
 * network, an offline screen appears and still lets guests use stored mobile keys, through a
 * button and, for several reservations, a selection menu.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper.initCloudMessaging;
import static com.tornelia.icedroidplus.core.mobilekey.MobileKeyUtilsKt.getReservationsWithKeys;
import static com.tornelia.icedroidplus.core.mobilekey.MobileKeyUtilsKt.setupMobileKeySelectionMenu;
import static com.tornelia.icedroidplus.core.mobilekey.MobileKeyUtilsKt.startLockScanning;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.location.GeofenceManager;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.HiddenSettingsUtils;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyUtilsKt;
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.IceUpdateService;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * This activity is the start point of the application.
 * <p/>
 * This activity will request permissions, get remote settings, and display errors if needed.
 * When initial data is loaded, it starts the dashboard or main activity.
 */
public class IceApplication extends Activity implements RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Reservation>, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * One request code covers all three permissions asked for in onCreate, not just fine location.
     */
    public static final int ACCESS_FINE_LOCATION_ID = 4151345;
    public static final String TAG = IceApplication.class.getSimpleName();

    /**
     * Milliseconds between connection checks while a network is available but not yet connected.
     */
    private static final int CONNECTION_RETRY_DELAY = 500;
    private static final int CONNECTION_RETRY_MAX = 10;

    /**
     * Single thread, so loadApplicationNecessities runs never overlap. shutdownNow in onDestroy
     * interrupts a load in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the reservation lookups from the key button and offline screen so onDestroy can
     * dispose of them together.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    private RapidFloatingActionHelper rfabHelper;
    private RapidFloatingActionButton mobileKeyButton;
    private ProgressBar mProgress;
    private View mAppIsOfflineView;
    /**
     * Retries made so far. It is reset to 0 on success and when the limit sends the user to the
     * offline screen.
     */
    private int mConnectionRetryCount;

    private HiddenSettingsUtils mHiddenSettingsUtils;

    private final Context mContext = this;

    private final Handler mHandler = new ApplicationHandler(this);

    /**
     * Keeps only a weak reference to the activity and forwards messages to the base Handler only
     * while it is still reachable.
     */
    private static class ApplicationHandler extends Handler {
        private final WeakReference<IceApplication> mActivity;

        public ApplicationHandler(IceApplication activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IceApplication activity = mActivity.get();
            if (activity != null) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs execute only while the activity behind the weak reference is still reachable.
     */
    private static abstract class ApplicationRunnable implements Runnable {
        private final WeakReference<IceApplication> mActivity;

        public ApplicationRunnable(IceApplication activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            IceApplication activity = mActivity.get();
            if (activity != null) {
                execute(activity);
            }
        }

        public abstract void execute(IceApplication activity);
    }

    /**
     * Connection state machine. With no usable network it shows the offline screen at once. If a
     * network is available but not connected, it reposts itself every 500 ms: counts 0 through 9
     * each schedule another run, and on the run that finds count 10 it resets and gives up, about
     * 5 seconds in all. Once connected it starts loading and resets the count.
     */
    private final Runnable mConnectionRunnable = new ApplicationRunnable(this) {
        @Override
        public void execute(IceApplication activity) {
            // Drops any other pending run so only one check is ever queued.
            mHandler.removeCallbacks(mConnectionRunnable);
            mProgress.setVisibility(View.VISIBLE);

            if (!isNetworkAvailable()) {
                showAppIsOfflineScreen();
            } else if (!isNetworkConnected()) {
                if (mConnectionRetryCount >= CONNECTION_RETRY_MAX) {
                    mConnectionRetryCount = 0;
                    showAppIsOfflineScreen();
                } else {
                    mConnectionRetryCount++;
                    mHandler.postDelayed(mConnectionRunnable, CONNECTION_RETRY_DELAY);
                }
            } else {
                IceLogger.d(TAG, "Established a network connection after " + mConnectionRetryCount + " retries.");
                loadApplicationNecessities();
                mConnectionRetryCount = 0;
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. When a session is created it registers for
     * cloud messaging, then passes the success flag on to the navigation step.
     */
    private final OnSessionCreatedListener mOnSessionCreatedListener = success -> {
        CloudMessagingHelper.initCloudMessaging(getApplicationContext(), CloudMessagingHelper::registerWithIcs);

        postDataLoaded(success);
    };

    private MaterialTapTargetPrompt mobileKeyTutorialView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logging is switched on from the cache first, so everything after it logs accordingly.
        IceLogger.isLoggingEnabled = IceCache.get(mContext, "loggingEnabled", false);
        Utility.getIceClient().setLoggingEnabled(IceLogger.isLoggingEnabled);

        // Runs before the theme or any view is used, so the theme chosen by the launch intent
        // takes effect.
        setPropertyData();

        // In-room devices wake the screen and appear over the lock screen. These flags are added
        // before the window content is created.
        if (GlobalSettings.getInstance().init(this).isInRoomDevice) {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tablets may rotate (and go fullscreen if in-room); phones are locked to portrait.
        if (Utility.isTabletDevice(this)) {
            if (GlobalSettings.getInstance().init(mContext).isInRoomDevice) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.ice_application_layout);

        mProgress = (ProgressBar) findViewById(R.id.loadingprogress);
        mAppIsOfflineView = findViewById(R.id.offline_mode_layout);
        // Retry hides the offline screen and restarts the connection check with a fresh queue.
        findViewById(R.id.retry_button).setOnClickListener(view -> {
            hideAppIsOfflineScreen();
            checkCommunicationRequirements();
        });
        mobileKeyButton = findViewById(R.id.mobileKeyButton);
        mobileKeyButton.setOnClickListener(this::onMobileKeyButtonClick);
        mobileKeyButton.setPressedColor(new IceThemeUtils(this).getPressedActiveBgColor());
        mobileKeyButton.build();
        // Builds the onboarding prompt for the key button. It may be null, which
        // showAppIsOfflineScreen checks before showing it.
        mobileKeyTutorialView = MobileKeyUtilsKt.createMobileKeyOnboardingViewForOfflineModeIfRequired(this, R.id.mobileKeyButton);

        // clear any alarms if needed
        if (IceCache.get(mContext, "AlarmMSTime1", 0L) < System.currentTimeMillis()) {
            IceLogger.d(TAG, "Need to clear alarm 1");
            IceCache.put(mContext, "AlarmMSTime1", 0L);
            IceCache.put(mContext, "AlarmStatus1", false);
        }

        if (IceCache.get(mContext, "AlarmMSTime2", 0L) < System.currentTimeMillis()) {
            IceLogger.d(TAG, "Need to clear alarm 2");
            IceCache.put(mContext, "AlarmMSTime2", 0L);
            IceCache.put(mContext, "AlarmStatus2", false);
        }

        Session.addOnSessionCreatedListener(mOnSessionCreatedListener);

        // Loading begins only from onRequestPermissionsResult, so this request is the trigger for
        // everything that follows.
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            },
            ACCESS_FINE_LOCATION_ID
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning to the screen registers again.
        initCloudMessaging(getApplicationContext(), CloudMessagingHelper::registerWithIcs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapses an open reservation menu so it is not left expanded when the activity comes
        // back.
        if (rfabHelper != null && rfabHelper.obtainRFALayout().isExpanded()) {
            rfabHelper.collapseContent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_ID:
                // continue loading regardless of whether the permissions were granted
                checkCommunicationRequirements();
        }
    }

    /**
     * With no keyed reservations it shows a toast. With exactly one it starts lock scanning for it
     * directly. With more it toggles the selection menu built by showAppIsOfflineScreen. A lookup
     * error hides the button.
     */
    public void onMobileKeyButtonClick(View v) {
        subscriptions.add(getReservationsWithKeys(this)
            .subscribe(reservations -> {
                if (reservations.isEmpty()) {
                    IceLogger.w(TAG, "Got no reservations with keys");
                    Toast.makeText(this, "Got no reservations with keys", Toast.LENGTH_LONG).show();
                } else if (reservations.size() == 1) {
                    startLockScanning(this, reservations.get(0));
                } else {
                    rfabHelper.toggleContent();
                }
            },
            e -> mobileKeyButton.setVisibility(View.GONE))
        );
    }

    private void checkCommunicationRequirements() {
        mHandler.removeCallbacks(mConnectionRunnable);
        mHandler.post(mConnectionRunnable);
    }

    /**
     * Loading order, each step ending the run on failure. First it reads the remote settings URL
     * from the intent extra, else the cache, else the built-in resource, and requires https. It
     * fetches and parses the settings, then requires an https ICS URL. Next it validates the
     * mobile key parameters, then checks the device version with the server. Last it applies any
     * passed reservation and creates the session. A failed request or unexpected exception reports
     * failure, which offers a retry. Validation problems instead show a dialog whose OK button
     * closes the app.
     */
    private void loadApplicationNecessities() {
        executor.execute(() -> {
            try {
                GlobalSettings.getInstance().init(mContext);

                // Stops the inactivity timer while loading so it cannot fire during startup.
                IceTimeoutManager.getInstance().cancelTimer(mContext);

                String remoteSettingsUrl = getIntent().getStringExtra("propertyRemoteSettings");
                if (Utility.isStringNullOrEmpty(remoteSettingsUrl)) {
                    remoteSettingsUrl = IceCache.get(mContext, "remoteSettingsURL", getString(R.string.remote_settings_url));
                }

                if (Utility.isStringNullOrEmpty(remoteSettingsUrl) || !remoteSettingsUrl.startsWith("https://")) {
                    showError(getString(R.string.remote_settings_url_must_start_with_https));
                    return;
                }

                ServiceResponse serviceResponse = Utility.get(remoteSettingsUrl);
                if (!serviceResponse.success()) {
                    postDataLoaded(false);
                    return;
                }

                GlobalSettings.getInstance().parsePropertyJson(serviceResponse.mResponse);

                if (!GlobalSettings.getInstance().icsUrl.startsWith("https://")) {
                    showError(getString(R.string.ics_url_must_start_with_https));
                    return;
                }

                try {
                    // blockingGet is used because this already runs on the executor thread, not
                    // the UI thread.
                    AllatroSdkParams allatroSdkParams = GlobalSettings.getInstance().getAllatroSdkParams().blockingGet();
                    // Key settings are checked only when parameters exist. Without them startup
                    // continues with just a warning.
                    if (allatroSdkParams.isNotEmpty()) {
                        if (!allatroSdkParams.getOAuthRedirectUrl().startsWith("https://")) {
                            showError(getString(R.string.oauth_redirect_url_must_start_with_https));
                            return;
                        }

                        if (!allatroSdkParams.getKcsBaseUrl().startsWith("https://")) {
                            showError(getString(R.string.kcs_base_url_must_start_with_https));
                            return;
                        }

                        if (!allatroSdkParams.getKcsAccountBaseUrl().startsWith("https://")) {
                            showError(getString(R.string.kcs_account_base_url_must_start_with_https));
                            return;
                        }

                        if (Utility.isStringNullOrEmpty(allatroSdkParams.getOAuthClientId())) {
                            showError(getString(R.string.oauth_client_id_missing));
                            return;
                        }

                        if (Utility.isStringNullOrEmpty(allatroSdkParams.getOAuthClientSecret())) {
                            showError(getString(R.string.oauth_client_secret_missing));
                            return;
                        }

                        // The credentials provider starts only after every URL and the client id
                        // and secret have passed.
                        IceApp.get(mContext).getIceAllatroGlue().initCredentialsProvider();
                    } else {
                        Timber.w("No mobile key SDK params found.");
                    }
                } catch (Exception e) {
                    showError(getString(R.string.init_credentials_provider_failed, e.toString()));
                }

                // Sends the device id and a fixed version string. The server's "valid" flag
                // decides whether this build may run, and its "message" is shown otherwise.
                JSONBuilder jsonBuilder = new JSONBuilder();
                jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                jsonBuilder.addField("version", "4.20.2");
                ServiceResponse checkDeviceVersionResponse = Utility.post(GlobalSettings.getInstance().icsUrl + "IceService.asmx/CheckDeviceVersion", jsonBuilder.toString());
                if (!checkDeviceVersionResponse.success()) {
                    postDataLoaded(false);
                    return;
                }

                final JSONObject versionJson = new JSONObject(checkDeviceVersionResponse.mResponse);
                if (!versionJson.getBoolean("valid")) {
                    showError(versionJson.getString("message"));
                    return;
                }

                GuestReservation guestData = getIntent().getParcelableExtra("guestReservation");
                // A reservation handed over in the launch intent makes this a single-guest
                // session, so access code, name and global-user sign-in are all switched off.
                if (guestData != null) {
                    // a reservation was passed in, so the other authentication methods are disabled
                    GlobalSettings.getInstance().useAccessCodeAuthentication = false;
                    GlobalSettings.getInstance().useNameAuthentication = false;
                    GlobalSettings.getInstance().isGlobalUser = false;
                }

                // Session creation is what later fires mOnSessionCreatedListener with the outcome.
                Session.init(getApplicationContext(), true, AsyncTask.THREAD_POOL_EXECUTOR, guestData);
            } catch (Exception e) {
                IceLogger.e("App", "Failure", e);
                postDataLoaded(false);
            }
        });
    }

    /**
     * Runs on the UI thread only while the activity is alive. Both appLoaded and appAlive mirror
     * the outcome. On success it does the device-specific setup, then starts the next activity
     * with the launch extras copied over and finishes this one.
     */
    private void postDataLoaded(boolean success) {
        safeRunOnUiThread(() -> {
            GlobalSettings.getInstance().appLoaded = success;
            GlobalSettings.getInstance().appAlive = success;

            if (success) {
                if (GlobalSettings.getInstance().isInRoomDevice) {
                    startService(new Intent(this, IceUpdateService.class));
                } else {
                    // create the geofence around the hotel
                    GeofenceManager gfm = new GeofenceManager();
                    gfm.createGeofence(
                        mContext.getApplicationContext(),
                        HotelInformation.getInstance().getLocation(),
                        HotelInformation.getInstance().name
                    );
                }

                // The unit depends on the device locale's country. A code listed in
                // R.array.fahrenheitCountries stores weatherUnit false and "F"; any other stores
                // true and "C". The country is upper-cased before the lookup, so the list is
                // expected in upper case.
                if (!GlobalSettings.getInstance().isInRoomDevice) {
                    // initialize the weather temperature unit if on a mobile device
                    String userCountry = mContext.getResources().getConfiguration().locale.getCountry();
                    List<String> fahrenheitArray = Arrays.asList(getResources().getStringArray(R.array.fahrenheitCountries));
                    if (fahrenheitArray.contains(userCountry.toUpperCase())) {
                        IceCache.put(mContext, "weatherUnit", false);
                        IceCache.put(mContext, "users_preferred_weather_unit", "F");
                    } else {
                        IceCache.put(mContext, "weatherUnit", true);
                        IceCache.put(mContext, "users_preferred_weather_unit", "C");
                    }
                }

                // Tablets that are in-room open the dashboard, other tablets the main screen.
                // Phones open the main screen with checkRoomControls set to true.
                if (Utility.isTabletDevice(this)) {
                    if (GlobalSettings.getInstance().isInRoomDevice) {
                        Intent i = new Intent(this, DashboardIceActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtras(getIntent());
                        startActivity(i);
                        finish();
                        // Called after finish to swap the default transition for a fade.
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Intent i = new Intent(this, MainIceActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtras(getIntent());
                        startActivity(i);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } else {
                    Intent i = new Intent(this, MainIceActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtras(getIntent());
                    i.putExtra("checkRoomControls", true);
                    startActivity(i);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            } else {
                // data not loaded
                showLoadingError(getString(R.string.no_internet_error_message_text));
            }
        });
    }

    /**
     * A dialog with only an OK button that closes the app, so these errors cannot be retried from
     * here. commitAllowingStateLoss lets it show even if the activity state was already saved.
     */
    private void showError(String errorMessage) {
        safeRunOnUiThread(() -> {
            mProgress.setVisibility(View.GONE);
            IceModalDialog modal = new IceModalDialog();
            modal.setMessage(errorMessage);
            modal.setGrayButton(getString(R.string.ok));
            modal.setGrayButtonClickListener(view -> {
                modal.dismiss();
                finish();
            });
            modal.setOnHiddenSettingsClickListener(this::onHiddenSettingsClick);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(modal, "IceModalDialog");
            fragmentTransaction.commitAllowingStateLoss();
        });
    }

    /**
     * Offline view with access to stored mobile keys. The key button shows only when keyed
     * reservations exist. The selection menu is built once, on the first time more than one is
     * found. The onboarding prompt shows until the persister records it as seen. If the lookup
     * fails, the offline view still appears without the button.
     */
    private void showAppIsOfflineScreen() {
        subscriptions.add(
            getReservationsWithKeys(this)
                .subscribe(reservations -> {
                    if (reservations.isEmpty()) {
                        mobileKeyButton.setVisibility(View.GONE);
                    } else {
                        mobileKeyButton.setVisibility(View.VISIBLE);
                        if (reservations.size() > 1 && rfabHelper == null) {
                            rfabHelper = setupMobileKeySelectionMenu(
                                this,
                                this,
                                reservations,
                                findViewById(R.id.offline_mode_layout),
                                mobileKeyButton
                            );
                        }

                        // show the tutorial view if the user hasn't seen it yet
                        if (mobileKeyTutorialView != null
                            && !IceApp.get(this)
                            .getIceAllatroGlue()
                            .getMobileKeyStatePersister()
                            .getOnboardingIsShownForOfflineMode()
                            ) {
                            mobileKeyTutorialView.show();
                        }
                    }
                    mProgress.setVisibility(View.GONE);
                    mAppIsOfflineView.setVisibility(View.VISIBLE);
                },
                e -> {
                    mobileKeyButton.setVisibility(View.GONE);
                    mProgress.setVisibility(View.GONE);
                    mAppIsOfflineView.setVisibility(View.VISIBLE);
                })
        );
    }

    private void hideAppIsOfflineScreen() {
        mAppIsOfflineView.setVisibility(View.GONE);
    }

    /**
     * Any dialog already under the same tag is dismissed first, so repeated failures leave a
     * single dialog. Close exits the app; Retry reruns the connection check.
     */
    private void showLoadingError(String message) {
        safeRunOnUiThread(() -> {
            IceModalDialog modalDialog = (IceModalDialog) getFragmentManager().findFragmentByTag("IceModalDialog");
            if (modalDialog != null) {
                modalDialog.dismissAllowingStateLoss();
            }
            mProgress.setVisibility(View.GONE);
            final IceModalDialog modal = new IceModalDialog();
            modal.setMessage(message);
            modal.setGrayButton(getString(R.string.close));
            modal.setGrayButtonClickListener(view -> {
                modal.dismiss();
                finish();
            });
            modal.setRedButton(getString(R.string.retry));
            modal.setRedButtonClickListener(view -> {
                modal.dismiss();
                checkCommunicationRequirements();
            });
            modal.setOnHiddenSettingsClickListener(this::onHiddenSettingsClick);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(modal, "IceModalDialog");
            fragmentTransaction.commitAllowingStateLoss();
        });
    }

    /**
     * Results from the background thread that arrive after the activity is finishing or destroyed
     * are dropped, not run.
     */
    private void safeRunOnUiThread(Runnable action) {
        boolean destroyed = false;
        if (isFinishing() || isDestroyed()) {
            destroyed = true;
        }

        if (!destroyed) {
            runOnUiThread(action);
        }
    }

    /**
     * "Available" while not yet "connected" is the case the connection runnable waits on with
     * retries.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isAvailable();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /**
     * The theme comes from the launch intent, else the cached value, else the current static
     * default. It is written back so a later launch without the extra keeps it.
     * geofenceServiceName is cached only when the intent supplies a non-empty value, so an older
     * value survives otherwise.
     */
    private void setPropertyData() {
        Intent startIntent = getIntent();
        IceThemeUtils.propertyTheme = startIntent.getIntExtra(
            "propertyTheme",
            IceCache.get(mContext, "propertyTheme", IceThemeUtils.propertyTheme)
        );
        IceCache.put(mContext, "propertyTheme", IceThemeUtils.propertyTheme);

        if (!Utility.isStringNullOrEmpty(startIntent.getStringExtra("geofenceServiceName"))) {
            IceCache.put(mContext, "geofenceServiceName", startIntent.getStringExtra("geofenceServiceName"));
        }
    }

    public void onHiddenSettingsClick(View view) {
        // The helper is created lazily and kept, so any state it holds across clicks carries over.
        if (mHiddenSettingsUtils == null) {
            mHiddenSettingsUtils = new HiddenSettingsUtils(this, GlobalSettingsIceActivity.class);
        }
        mHiddenSettingsUtils.handleHiddenSettingsClick(getString(R.string.passcode_hash));
    }

    /**
     * Stops the background load, pending connection checks, session callbacks and reservation
     * lookups, and clears cached guest data, so nothing touches this activity afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        mHandler.removeCallbacks(mConnectionRunnable);
        Session.removeOnSessionCreatedListener(mOnSessionCreatedListener);
        GuestUserInfo.getInstance().clearCachedData();
        subscriptions.dispose();
    }

    @Override
    public void onRFACItemLabelClick(int position, RFACLabelItem<Reservation> rfacLabelItem) {
        startLockScanning(this, rfacLabelItem.getWrapper());
        new Handler().postDelayed(() -> rfabHelper.toggleContent(), 250);
    }

    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem<Reservation> rfacLabelItem) {
        startLockScanning(this, rfacLabelItem.getWrapper());
        new Handler().postDelayed(() -> rfabHelper.toggleContent(), 250);
    }
}
