/*
 * Shows a property's location and nearby destinations on a map, and fetches turn-by-turn routes to
 * those destinations. loadMapInfo posts a language id to a guest service and stores the parsed
 * MapDirectionInfo in info. It also sets googleMaps, which chooses between a Google MapFragment
 * and a WebMapFragment. initMapFragment then asks for the GoogleMap, onMapReady stores it, and
 * initializeMap builds markers off the UI thread before drawMarkers places them. On tablets,
 * picking a destination, a marker or a travel mode calls loadDirections, which queries the
 * Directions web API and fills the side panel and route line; on handsets the same choices swap in
 * a MapDirectionsFragment on the back stack, and listener restores the map when it is popped.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MapDirectionsAdapter;
import com.tornelia.icedroidplus.core.adapters.MapLocationsAdapter;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.domain.MapDirectionInfo;
import com.tornelia.icedroidplus.core.fragments.MapDirectionsFragment;
import com.tornelia.icedroidplus.core.fragments.MapSearchDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WebMapFragment;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirections;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnMapReadyCallback so that getMapAsync in initMapFragment delivers the GoogleMap to
 * onMapReady.
 */
public class MapIceActivity extends BaseIceActivity implements OnMapReadyCallback {
    public static final java.lang.String TAG = "MapIceActivity";
    /**
     * The three MODE_ values are passed unchanged as the mode parameter of the directions URL
     * built in loadDirections.
     */
    public static final java.lang.String MODE_DRIVING = "driving";
    public static final java.lang.String MODE_PUBLIC = "transit";
    public static final java.lang.String MODE_WALKING = "walking";

    /**
     * Zoom used when drawMarkers centers the camera on the first marker.
     */
    private static final float INITIAL_ZOOM_LEVEL = 11;

    private MapFragment mapFragment;
    private WebMapFragment webMapFragment;
    /**
     * Null until onMapReady runs; drawMarkers returns early while it is null.
     */
    private GoogleMap map;
    /**
     * Read from the manifest meta-data in onCreate, then used as the key of the Directions request
     * and passed to MapDirectionsFragment as mapsKey. Stays null if the meta-data cannot be read.
     */
    private String mapApiKey;

    /**
     * Assigned by the background thread in loadMapInfo on a successful response. It is null before
     * that, which makes onResume start a load.
     */
    private MapDirectionInfo info;
    /**
     * Holds the last parsed directions response; drawRoute and createShareContent read only its
     * first route.
     */
    private GoogleDirections directions;
    /**
     * Built once in initializeMap. When the main location resolves it is the first entry, followed
     * by one entry per destination whose coordinates parse. It stays non-empty afterwards, so
     * later initializeMap calls reuse it.
     */
    private List<MarkerOptions> markers;
    /**
     * Main location's position, from parseCoordinates or else the geocoder. It is null when both
     * fail, in which case routes start from an address string instead.
     */
    private LatLng infoCoordinates;

    /**
     * Title from the launching Intent extra "title"; shown in the handset header and forwarded to
     * MapDirectionsFragment.
     */
    private String titleText;

    //tablet views
    private LinearLayout directionsHeader;
    /**
     * On handsets this is a LinearLayout outside the layout, created in getViews so that the
     * shared visibility calls need no tablet check.
     */
    private LinearLayout directionsWrapper;
    private ListView directionsList;
    private TextViewPlus directionsStartLocation;
    private TextViewPlus directionsStartAddress;
    private TextViewPlus directionsEndLocation;
    private TextViewPlus directionsEndAddress;
    private TextViewPlus directionsOverview;
    private RadioButtonPlus driving;
    private RadioButtonPlus bus;
    private RadioButtonPlus walking;
    private ImageButton close;

    //shared views
    private ProgressBar railProgress;
    private ListView locationsList;
    private ImageButton share;
    private ImageButton search;

    /**
     * Current directions mode, read by loadDirections when it builds the URL. It falls back to
     * driving after a failed request and in resetTravelMode.
     */
    private String travelMode = MODE_DRIVING;
    /**
     * Destination last chosen on tablets, from the list or a marker info window; the travel-mode
     * listeners reload routes for it.
     */
    private DirectionItemInfo directionItemInfo;

    /**
     * True unless info.optimizeForChina is set. It decides between the Google map with in-app
     * routes and the WebMapFragment with an external geo: intent.
     */
    private boolean googleMaps = true;
    /**
     * Refreshed on every onResume from GoogleApiAvailability; only ConnectionResult.SUCCESS counts
     * as available.
     */
    private boolean playServicesAvailable;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initMapFragment();
    }
    
    /**
     * Reads the title and the maps key before handing the layout id to the base class's onCreate.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	//pull data from provided Intent
    	this.titleText = getIntent().getStringExtra("title");

        // retrieve api key from manifest
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // metaData is null when the manifest declares no meta-data, so getString throws
            // NullPointerException, which is caught below. Either failure leaves mapApiKey null.
            mapApiKey = bundle.getString("MapsWebApiKey");
        } catch (PackageManager.NameNotFoundException ex) {
            IceLogger.e(TAG, "Failed to load meta-data, NameNotFound: " + ex.getMessage());
        } catch (NullPointerException ex) {
            IceLogger.e(TAG, "Failed to load meta-data, NullPointer: " + ex.getMessage());
        }

        super.onCreate(savedInstanceState, R.layout.map_activity_layout);
    }

	/**
	 * Binds views in two ways: tablet layouts carry a directions panel and travel-mode buttons,
	 * while handset layouts have only a title.
	 */
	@Override
	protected void getViews() {
		//regardless of view layout
        findViewById(R.id.mapsactivity_header).setBackground(mTheme.colorHeaderBgGradient(context));
		this.locationsList = (ListView) findViewById(R.id.mapsactivity_locationslist);
		// Stays disabled until drawMarkers or initMapFragment enables it.
		locationsList.setEnabled(false);
		this.railProgress = (ProgressBar) findViewById(R.id.mapsactivity_railprogress);
		this.search = (ImageButton) findViewById(R.id.mapsactivity_search);


		if (Utility.isTabletDevice(this)) {
			//tablet views
            findViewById(R.id.mapsactivity_back).setBackground(mTheme.mapDirectionsBack(context));
            findViewById(R.id.mapsactivity_directionsheaderbg).setBackground(mTheme.colorActiveBgGradient(context));
            ((ImageView)findViewById(R.id.mapsactivity_splitter)).setImageDrawable(mTheme.dropShadowVertLight(context));

            this.share = (ImageButton) findViewById(R.id.mapsactivity_share);
            share.setImageDrawable(mTheme.browserShareSelector(context));
			this.directionsStartLocation = (TextViewPlus) findViewById(R.id.mapsactivity_directionsstartlocation);
			this.directionsStartAddress = (TextViewPlus) findViewById(R.id.mapsactivity_directionsstartaddress);
			this.directionsEndLocation = (TextViewPlus) findViewById(R.id.mapsactivity_directionsendlocation);
			this.directionsEndAddress = (TextViewPlus) findViewById(R.id.mapsactivity_directionsendaddress);
			this.directionsOverview = (TextViewPlus) findViewById(R.id.mapsactivity_directionsoverview);
			this.close = (ImageButton) findViewById(R.id.mapsactivity_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
			this.directionsList = (ListView) findViewById(R.id.mapsactivity_directions);
			this.directionsWrapper = (LinearLayout) findViewById(R.id.mapsactivity_directionswrapper);
			this.directionsHeader = (LinearLayout) findViewById(R.id.mapsactivity_directionsheader);

            //driving button intregralized background drawable
            ScaleDrawable carScale = new ScaleDrawable(mTheme.directionsDrivingSelector(context), Gravity.CENTER, 0.8f, 0.5f);
            // ScaleDrawable draws nothing at level 0. Level 1 of 10000 makes the icon draw, shrunk
            // by nearly the full 0.8 width and 0.5 height fractions, over the button's
            // checked-state background layer.
            carScale.setLevel(1);
            Drawable[] driveLayers = new Drawable[2];
            driveLayers[0] = mTheme.buttonLightBgLeftCheckedSelector(context);
            driveLayers[1] = carScale;
            LayerDrawable layerDrawableDrive = new LayerDrawable(driveLayers);
            this.driving = (RadioButtonPlus) findViewById(R.id.mapsactivity_drive);
            driving.setBackground(layerDrawableDrive);

            //bus button intregralized background drawable
            ScaleDrawable busScale = new ScaleDrawable(mTheme.directionsBusSelector(context), Gravity.CENTER, 0.8f, 0.5f);
            busScale.setLevel(1);
            Drawable[] busLayers = new Drawable[2];
            busLayers[0] = mTheme.buttonLightBgCenterCheckedSelector(context);
            busLayers[1] = busScale;
            LayerDrawable layerDrawableBus = new LayerDrawable(busLayers);
            this.bus = (RadioButtonPlus) findViewById(R.id.mapsactivity_bus);
            bus.setBackground(layerDrawableBus);

            //walking button intregralized background drawable
            ScaleDrawable walkScale = new ScaleDrawable(mTheme.directionsWalkingSelector(context), Gravity.CENTER, 0.8f, 0.5f);
            walkScale.setLevel(1);
            Drawable[] walkLayers = new Drawable[2];
            walkLayers[0] = mTheme.buttonLightBgRightCheckedSelector(context);
            walkLayers[1] = walkScale;
            LayerDrawable layerDrawableWalk = new LayerDrawable(walkLayers);
            this.walking = (RadioButtonPlus) findViewById(R.id.mapsactivity_walk);
            walking.setBackground(layerDrawableWalk);

            // Exactly one button matches travelMode, which is driving on first creation.
            driving.setChecked(travelMode.equals(MODE_DRIVING));
            bus.setChecked(travelMode.equals(MODE_PUBLIC));
            walking.setChecked(travelMode.equals(MODE_WALKING));
		} else {
            ((ImageView)findViewById(R.id.mapsactivity_splitter)).setImageDrawable(mTheme.dropShadowHori(context));
			//handset views
			//views not used
			this.directionsWrapper = new LinearLayout(this);
			this.share = new ImageButton(this);

			//header text used
			TextViewPlus titleText = (TextViewPlus) findViewById(R.id.mapsactivity_title);
			// The local titleText shadows the field; this.titleText is the Intent value.
			titleText.setText(this.titleText);
		}
	}

    @Override
    protected void setIceDescriptions() {

    }

	/**
	 * On tablets, routes load into the panel on this screen; on handsets, each route request
	 * replaces the map with a MapDirectionsFragment.
	 */
	@Override
	protected void setListeners() {
		if (Utility.isTabletDevice(this)) {
			//tablet listeners
			this.directionsHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads everything from the service, which hides the directions panel and
					// shows the locations list again.
					loadMapInfo();
				}
			});

			this.locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The new destination is assigned first, so a driving listener fired by the
					// reset loads directions for it and not for the previous one.
					directionItemInfo = (DirectionItemInfo) parent.getItemAtPosition(position);
					resetTravelMode();

					// With the web map, the destination's coordinatesGCJ02 opens in whatever app
					// handles geo: URIs, if any. The list selection is then cleared because no
					// route panel replaces the list.
					if(googleMaps) {
						loadDirections(directionItemInfo);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, mapIntentUri(directionItemInfo.coordinatesGCJ02));
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}
						locationsList.clearChoices();
					}
				}
			});

			this.close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			this.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // createShareContent returns an empty string when the last response has no
                    // routes, so no dialog is shown in that case.
                    String url = createShareContent();
                    if (!Utility.isStringNullOrEmpty(url)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content", url);

                        ShareDialogFragment dialog = new ShareDialogFragment();
                        dialog.setArguments(bundle);

                        dialog.show(getFragmentManager(), "ShareDialogFragment");
                    }
				}
			});

            this.search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search dialog is offered only after loadMapInfo has succeeded, with the
                    // property address prefilled.
                    if (info != null) {
                        //build args bundle
                        Bundle args = new Bundle();
                        args.putString("defaultAddress", info.address);

                        //create dialog
                        final MapSearchDialogFragment dialog = new MapSearchDialogFragment();
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "MapSearchDialogFragment");
                        dialog.setOnIceDialogDismissListener(() -> {
                            String originDisplay = dialog.origin.getText().toString();
                            // Map form of an address: spaces become '+' and commas are dropped.
                            // For example, "Main St 5, Town" becomes "Main+St+5,+Town" and then
                            // "Main+St+5+Town". The display text is passed both as the shown name
                            // and as the address.
                            String originMapAddress = originDisplay.replace(" ", "+").replace(",", "");

                            String destinationDisplay = dialog.destination.getText().toString();
                            String destinationMapAddress = destinationDisplay.replace(" ", "+").replace(",", "");

                            // dialogClosed means the dialog was dismissed without a search, so no
                            // request is sent.
                            if (!dialog.dialogClosed) {
                                loadDirections(originDisplay, originDisplay, originMapAddress, destinationDisplay, destinationDisplay, destinationMapAddress);
                            }
                        });
                    }
                }
            });

			// Each travel-mode button reloads the current destination only when it becomes
			// checked; unchecked events do nothing.
			this.driving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        travelMode = MODE_DRIVING;
                        loadDirections(directionItemInfo);
                    }
				}
			});

			this.bus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
                        travelMode = MODE_PUBLIC;
                        loadDirections(directionItemInfo);
                    }
				}
			});

			this.walking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
                        travelMode = MODE_WALKING;
                        loadDirections(directionItemInfo);
                    }
				}
			});

		} else {
			//handset listeners
			this.locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// This local shadows the field, so handset picks do not change the tablet's
					// directionItemInfo.
					DirectionItemInfo directionItemInfo = (DirectionItemInfo) parent.getItemAtPosition(position);
                    if(googleMaps) {
						MapDirectionsFragment directionsFragment;
						Bundle args;
						FragmentTransaction transaction;

						transaction = getFragmentManager().beginTransaction();
						// The map fragment is detached rather than removed, so listener can
						// reattach the same instance when the directions fragment is popped.
						transaction.detach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));

						// Unencoded "address, city, zip" text, shown in the directions fragment.
						String originAddress = buildOriginAddress(false);
						args = new Bundle();
						args.putString("titleText", titleText);
						args.putString("originName", info.locationName);
						args.putString("originAddress", originAddress);
						// encodeCoordinates gives null when a position is unknown, for example
						// when the main location could not be resolved.
						args.putString("originCoordinates", encodeCoordinates(infoCoordinates));
						args.putString("destinationName", directionItemInfo.directionTo);
						args.putString("destinationAddress", directionItemInfo.directionLocation);
						args.putString("destinationCoordinates", encodeCoordinates(parseCoordinates(directionItemInfo.coordinates)));
						args.putString("mapsKey", mapApiKey);

						directionsFragment = new MapDirectionsFragment();
						directionsFragment.setArguments(args);

						// addToBackStack lets Back pop the directions fragment, which listener
						// watches for.
						transaction.replace(R.id.mapsactivity_directionsfragment, directionsFragment).addToBackStack(null);
						transaction.commit();
						// Registered on each navigation; listener removes itself once the
						// directions fragment is gone.
						getFragmentManager().addOnBackStackChangedListener(listener);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, mapIntentUri(directionItemInfo.coordinatesGCJ02));
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}
						locationsList.clearChoices();
					}
				}
			});

			this.search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    final Bundle args = new Bundle();

                    //create dialog
                    final MapSearchDialogFragment dialog = new MapSearchDialogFragment();
                    // Requires info to be loaded, since info.address is read directly here.
                    args.putString("defaultAddress", info.address);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "MapSearchDialogFragment");
                    dialog.setOnIceDialogDismissListener(() -> {
                        MapDirectionsFragment directionsFragment;
                        Bundle directionsArgs;
                        FragmentTransaction transaction;

                        // The handset search passes only the typed text; unlike a list pick, no
                        // coordinates are included.
                        if (!dialog.dialogClosed) {
                            String originDisplay = dialog.origin.getText().toString();
                            String destinationDisplay = dialog.destination.getText().toString();

                            directionsArgs = new Bundle();
                            directionsArgs.putString("titleText", titleText);
                            directionsArgs.putString("originName", originDisplay);
                            directionsArgs.putString("originAddress", originDisplay);
                            directionsArgs.putString("destinationName", destinationDisplay);
                            directionsArgs.putString("destinationAddress", destinationDisplay);
                            directionsArgs.putString("mapsKey", mapApiKey);

                            directionsFragment = new MapDirectionsFragment();
                            directionsFragment.setArguments(directionsArgs);

                            transaction = getFragmentManager().beginTransaction();
                            transaction.detach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));
                            transaction.replace(R.id.mapsactivity_directionsfragment, directionsFragment).addToBackStack(null);
                            transaction.commit();
                            getFragmentManager().addOnBackStackChangedListener(listener);
                        }
                    });
				}
			});
		}
	}

	/**
	 * Play services state is refreshed on each resume before any load, so the load's UI callback
	 * and initializeMap see the current value.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        playServicesAvailable = resultCode == ConnectionResult.SUCCESS;

		//load data
		if (info == null) {
			// A fetch starts on the first resume and after any failed load, since both leave info
			// null; other resumes only re-check Play services.
			loadMapInfo();
		} else if(playServicesAvailable == false && googleMaps) {
            IceLogger.e(TAG, "Play Service not available on device");
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, resultCode, 0);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only handsets register listener, so only they unregister it here.
		if (!Utility.isTabletDevice(this)) {
			getFragmentManager().removeOnBackStackChangedListener(listener);
		}
	}

    /**
     * Called through getMapAsync; initializeMap then reuses or builds the markers and draws them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        initializeMap();
    }

    /**
     * Fetches the property and destination data on a plain Thread and switches to the UI thread
     * for view work. It first resets the screen to the progress state, hiding both the list and
     * the directions panel.
     */
    private void loadMapInfo() {
		//show hidden content
		this.locationsList.setVisibility(View.GONE);
		this.directionsWrapper.setVisibility(View.GONE);
		this.railProgress.setVisibility(View.VISIBLE);

		// Endpoint under the configured icsUrl; the request body is JSON with a single languageId
		// field.
		final String url = GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/getMapDirectionInfo";

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceResponse response;
				JSONBuilder requestData;
				requestData = new JSONBuilder();

				requestData.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

				response = Utility.post(url, requestData.toString());

				if (response.success()) {
					info = MapDirectionInfo.parseJson(response.mResponse);
                    // info and googleMaps are assigned on the worker thread before runOnUiThread,
                    // so the posted runnable reads the new values.
                    googleMaps = !info.optimizeForChina;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationsList.setAdapter(new MapLocationsAdapter(MapIceActivity.this, info.directionItems));
							railProgress.setVisibility(View.GONE);
							locationsList.setVisibility(View.VISIBLE);
							// Share stays hidden until a route has loaded successfully.
							share.setVisibility(View.GONE);
                            if (googleMaps) {
                                if(playServicesAvailable == false) {
                                    IceLogger.e(TAG, "Play Service not available on device");
                                    GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
                                    gapi.showErrorDialogFragment(MapIceActivity.this,gapi.isGooglePlayServicesAvailable(MapIceActivity.this), 0);
                                }
                                // Created only once per activity instance; a reload reuses the
                                // existing fragment and just requests the map again.
                                if (mapFragment == null) {
                                    GoogleMapOptions options = new GoogleMapOptions();
                                    options.rotateGesturesEnabled(true);
                                    options.zoomControlsEnabled(false);

                                    mapFragment = MapFragment.newInstance(options);

                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.mapsactivity_mapfragment, mapFragment);
                                    // commitAllowingStateLoss does not throw if the response
                                    // arrives after the activity state has been saved.
                                    transaction.commitAllowingStateLoss();
                                }
                            } else if (webMapFragment == null) {
                                webMapFragment = new WebMapFragment();
                                // The web map receives the whole info object; no markers are built
                                // on this path.
                                webMapFragment.setMapData(info);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.mapsactivity_mapfragment, webMapFragment);
                                transaction.commitAllowingStateLoss();
                            }
                            // For Google maps this leads to onMapReady and marker drawing; for the
                            // web map it only enables the list.
                            initMapFragment();
						}
					});
				} else {
					// On failure info stays null, so the next onResume retries the load.
					runOnUiThread(() -> {
						railProgress.setVisibility(View.GONE);
						locationsList.setVisibility(View.VISIBLE);
						showMessageDialog(IceDescriptions.get("global", "loadErrorText"));
					});
				}
			}
		});
		
		thread.start();
	}

	/**
	 * Runs a blocking geocoder query for the first match of a free-text address, in the app's
	 * configured locale or else the device default. Returns null when there is no match or the
	 * lookup throws IOException; it is called from doInBackground.
	 */
	private LatLng lookupCoordinates(String address) {
		List<Address> addrs;
        Locale locale;

        locale = GlobalSettings.getInstance().getLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }

		try {
			Geocoder gc = new Geocoder(this, locale);
			addrs = gc.getFromLocationName(address, 1);

			if (addrs != null && addrs.size() > 0) {
				double lat = addrs.get(0).getLatitude();
				double lng = addrs.get(0).getLongitude();

				return new LatLng(lat, lng);
			}
		} catch (IOException e) {
			IceLogger.e(TAG, "Failure", e);
		}

		return null;
	}

	/**
	 * Accepts "lat,lng" with optional parentheses, sign, decimals and spaces around the comma. For
	 * example, "(47.5, -8.25)" gives group 1 "47.5" and group 3 "-8.25"; groups 2 and 4 hold only
	 * the fractional parts. Integers such as "47,8" also match, but "47.5 8" does not.
	 */
	private static Pattern COORDINATES_PATTERN = Pattern.compile("\\(?([-+]?\\d+(\\.\\d+)?)\\s*,\\s*([-+]?\\d+(\\.\\d+)?)\\)?");

	/**
	 * Returns null for null or empty input, for text that does not match the whole pattern, and
	 * for any parse failure, which is logged.
	 */
	private LatLng parseCoordinates(String coordinates) {
		try {
			if (!Utility.isStringNullOrEmpty(coordinates)) {
				Matcher matcher = COORDINATES_PATTERN.matcher(coordinates);
				if (matcher.matches()) {
					double latitude = Double.parseDouble(matcher.group(1));
					double longitude = Double.parseDouble(matcher.group(3));
					return new LatLng(latitude, longitude);
				}
			}
		} catch(Exception ex) {
            IceLogger.e(TAG, "Failure", ex);
        }
		return null;
	}

	/**
	 * Turns "47.5,-8.25" into the URI geo:47.5,-8.25, using the matched text as is. Returns null
	 * when the input is empty or does not match.
	 */
	private Uri mapIntentUri(String coordinates) {
		if(!Utility.isStringNullOrEmpty(coordinates)) {
			Matcher matcher = COORDINATES_PATTERN.matcher(coordinates);
			if (matcher.matches()) {
				return Uri.parse("geo:" + matcher.group(1) + "," + matcher.group(3));
			}
		}
		return null;
	}

	/**
	 * Builds marker options in the background and draws them on the UI thread. Runs from
	 * onMapReady, and again when the handset directions fragment is popped.
	 */
	private void initializeMap() {
		if(playServicesAvailable == false) {
            IceLogger.e(TAG, "Play Service not available on device");
            GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
            gapi.showErrorDialogFragment(MapIceActivity.this,gapi.isGooglePlayServicesAvailable(MapIceActivity.this), 0);
            return;
        }

		// Nothing is drawn until loadMapInfo has created one of the two fragments.
		if (mapFragment != null || webMapFragment != null) {
            if(googleMaps) this.search.setVisibility(View.VISIBLE);

			//marker creation in AsyncTask
			new AsyncTask<Void, Void, Void>() {
				// Destinations whose coordinates fail to parse, collected in the background. They
				// are dropped from info.directionItems, and the list adapter is rebuilt in
				// onPostExecute.
				ArrayList<DirectionItemInfo> toRemove = new ArrayList<>();

				@Override
				protected Void doInBackground(Void... params) {
                    if (!googleMaps) {
                        IceLogger.d(TAG, "Load Bing image");
                    } else {
                        // Markers are built only the first time; later calls go straight to
                        // drawMarkers with the existing list.
                        if (markers == null || markers.size() == 0) {
                            // Capacity for one marker per destination plus the main location.
                            markers = new ArrayList<>(info.directionItems.size() + 1);

                            LatLng location = parseCoordinates(info.coordinates);
                            if (location == null) {
                                IceLogger.w(TAG, "Missing coordinates, doing geocoder lookup for " + info.locationName);
                                // Geocoding is tried only for the main location; destinations
                                // without parseable coordinates are removed instead.
                                location = lookupCoordinates(info.getFullAddress());
                            }
                            // Stored even when null, so that loadDirections falls back to the
                            // origin address string.
                            infoCoordinates = location;

                            if (location != null) {
                                MarkerOptions marker = new MarkerOptions();
                                marker.draggable(false);
                                marker.position(location);
                                marker.title(info.locationName);
                                marker.snippet(info.address);
                                // Hue 120 is green, which sets the main location apart from the
                                // default-colored destination markers.
                                marker.icon(BitmapDescriptorFactory.defaultMarker(120));
                                markers.add(marker);
                            }

                            IceLogger.d(TAG, "directions count: " + info.directionItems.size());
                            for (DirectionItemInfo itemInfo : info.directionItems) {
                                IceLogger.d(TAG, "For item: " + itemInfo.directionLocation + " at " + info.coordinates);
                                location = parseCoordinates(itemInfo.coordinates);
                                if (location == null) {
                                    IceLogger.e(TAG, "Missing coordinates, have to remove: " + itemInfo.directionTo);
                                    toRemove.add(itemInfo);
                                } else {
                                    MarkerOptions marker = new MarkerOptions();
                                    marker.draggable(false);
                                    marker.position(location);
                                    marker.title(itemInfo.directionTo);
                                    marker.snippet(itemInfo.directionLocation);
                                    markers.add(marker);
                                }
                            }

                            if (!toRemove.isEmpty()) {
                                // Removal happens after the loop, so the list is not modified
                                // while it is being iterated.
                                info.directionItems.removeAll(toRemove);
                            }
                        }
                    }
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Also runs on the web map path, where drawMarkers only enables the list.
					drawMarkers();
                    if (!toRemove.isEmpty()) {
                        locationsList.setAdapter(new MapLocationsAdapter(MapIceActivity.this, info.directionItems));
                        locationsList.invalidate();
                    }
				}
        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

    /**
     * Requests the GoogleMap asynchronously. onMapReady then stores it and builds markers. This is
     * also called on configuration change, before loadMapInfo may have created mapFragment, so a
     * missing fragment is skipped.
     */
    private void initMapFragment() {
        if(googleMaps) {
            if (mapFragment != null) mapFragment.getMapAsync(this);
        } else {
            locationsList.setEnabled(true);
        }
    }

	/**
	 * Replaces everything on the map with the stored markers, centers on the first one and
	 * installs the info-window click handler that starts routing. While the map is not ready it
	 * returns without enabling the list; onMapReady later comes back here through initializeMap.
	 */
	private void drawMarkers() {
        if (!googleMaps) {
            locationsList.setEnabled(true);
            return;
        }

        if (map == null) {
            return;
        }

		// clear also removes any route drawn by drawRoute.
		map.clear();
		for (MarkerOptions marker : markers) {
			map.addMarker(marker);
		}
        try {
            //add camera position
            if (markers.size() > 0) {
                // Both branches center on markers.get(0): the main location when it resolved,
                // otherwise the first destination.
                if (Utility.isTabletDevice(this)) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0)
                            .getPosition(), INITIAL_ZOOM_LEVEL));
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // The main location's marker is recognized by title or snippet, and
                            // tapping it starts no route.
                            if (info.locationName.equals(marker.getTitle()) || info.address.equals(marker.getSnippet())) {
                                //Do nothing for the main location
                            } else {
                                // Tablets route inline; loadDirections logs and returns if this
                                // lookup yields null.
                                directionItemInfo = info.findDirectionItemInfoFromMarker(marker.getTitle(), marker.getSnippet());
                                loadDirections(directionItemInfo);
                            }
                        }
                    });
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0)
                            .getPosition(), INITIAL_ZOOM_LEVEL));
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (info.locationName.equals(marker.getTitle()) || info.address.equals(marker.getSnippet())) {
                                //Do nothing for the main location
                            } else {
                                directionItemInfo = info.findDirectionItemInfoFromMarker(marker.getTitle(), marker.getSnippet());

                                MapDirectionsFragment directionsFragment;
                                Bundle args;
                                FragmentTransaction transaction;

                                transaction = getFragmentManager().beginTransaction();
                                // Uses the same detach and back-stack swap as a list pick, but
                                // passes the whole info and the chosen item as parcelables instead
                                // of strings.
                                transaction.detach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));

                                args = new Bundle();
                                args.putParcelable("info", info);
                                args.putParcelable("directionItemInfo", directionItemInfo);
                                args.putString("titleText", titleText);
                                args.putString("mapsKey", mapApiKey);

                                directionsFragment = new MapDirectionsFragment();
                                directionsFragment.setArguments(args);

                                transaction.replace(R.id.mapsactivity_directionsfragment, directionsFragment).addToBackStack(null);
                                transaction.commit();
                                getFragmentManager().addOnBackStackChangedListener(listener);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            IceLogger.e("Map", "Failure", e);
        }
		// Reached even when placing markers throws, since that exception is caught above.
		locationsList.setEnabled(true);
	}

	/**
	 * Returns URL ready string from coordinates.
	 */
	private String encodeCoordinates(LatLng coords) {
		// A null position yields null, which callers treat as a signal to fall back to an address;
		// (47.5, -8.25) gives "47.5,-8.25".
		if (coords == null) {
			return null;
		}
		return coords.latitude + "," + coords.longitude;
	}

	/**
	 * Chooses the origin and destination for the URL, using coordinates when known and address
	 * text otherwise. Logs and does nothing for a null destination.
	 */
	private void loadDirections(DirectionItemInfo directionItemInfo) {
		if (directionItemInfo == null) {
			IceLogger.w(TAG, "Trying to build route without destination", new IllegalArgumentException());
			return;
		}

		// First try coordinates for start and destination.
		String mapOrigin = encodeCoordinates(infoCoordinates);
		// Without main coordinates, the origin is address, city and zip joined with '+'.
		if (mapOrigin == null) {
			mapOrigin = buildOriginAddress(true);
		}

		String mapDestination = encodeCoordinates(parseCoordinates(directionItemInfo.coordinates));
		if (mapDestination == null) {
			// The destination fallback uses the same form as search input, so "Main St 5, Town"
			// becomes "Main+St+5+Town".
			mapDestination = directionItemInfo.directionLocation.replace(" ", "+").replace(",", "");
		}

		// The name and full address travel alongside the URL forms; the full address becomes the
		// start marker's snippet in drawRoute.
		loadDirections(info.locationName, info.getFullAddress(), mapOrigin,
				directionItemInfo.directionTo, directionItemInfo.directionLocation, mapDestination);
	}

	/**
	 * Requests a route from the Directions web API for the current travelMode and shows it in the
	 * tablet panel. Each endpoint comes in a display form and a map form. Only the map forms go
	 * into the URL, so they must already be URL-ready: '+' for spaces and no commas, or "lat,lng".
	 */
	private void loadDirections(final String displayOrigin, final String directionsOrigin, final String mapOrigin, final String displayDestination, final String directionsDestination, final String mapDestination) {
		// Visibility is captured before hiding, so a failed request can restore whichever of the
		// list or the panel was showing.
		boolean wasLocationsVisible = locationsList.getVisibility() == View.VISIBLE;
		boolean wasDirectionsVisible = directionsWrapper.getVisibility() == View.VISIBLE;

        //hide content
		locationsList.setVisibility(View.GONE);
		directionsWrapper.setVisibility(View.GONE);
		railProgress.setVisibility(View.VISIBLE);

		//build service url
		final String url;

        // The cached "distanceUnit" preference, metric when unset, selects units=metric or
        // units=imperial.
        boolean useMetric = IceCache.get(context, "distanceUnit", true);

        if(useMetric)
            url = "https://maps.googleapis.com/maps/api/directions/json?key=" + mapApiKey + "&origin=" + mapOrigin + "&destination=" + mapDestination + "&sensor=false&units=metric&mode=" + travelMode;
        else
            url = "https://maps.googleapis.com/maps/api/directions/json?key=" + mapApiKey + "&origin=" + mapOrigin + "&destination=" + mapDestination + "&sensor=false&units=imperial&mode=" + travelMode;

		// Final copies for use inside the anonymous AsyncTask.
		final boolean locationsWasVisible = wasLocationsVisible;
		final boolean directionsWasVisible = wasDirectionsVisible;

		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				ServiceResponse response;

				response = Utility.get(url);

				if (response.success()) {
					directions = GoogleDirections.parseJson(response.mResponse);
					// Success requires a successful response and at least one parsed route;
					// directions keeps the parsed value either way.
					return directions != null && directions.routes != null && !directions.routes.isEmpty();
				}

				return false;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					// Only the first route is shown, with its destination overwritten by the
					// display name.
					if (directions.routes != null && directions.routes.size() > 0) {
				    	//set destination
				    	directions.routes.get(0).destination = displayDestination;
						//bind data to views
						directionsStartLocation.setText(displayOrigin);
						directionsStartAddress.setText(directions.routes.get(0).startAddress);
						directionsEndLocation.setText(displayDestination);
						directionsEndAddress.setText(directions.routes.get(0).endAddress);
						// The overview line reads "<distance> - <duration>".
						directionsOverview.setText(directions.routes.get(0).distance + " - " + directions.routes.get(0).duration);
						directionsList.setAdapter(new MapDirectionsAdapter(MapIceActivity.this, directions.routes.get(0).steps));

						//adjust view visibility
						railProgress.setVisibility(View.GONE);
						// The panel replaces the list, which stays hidden until a header tap runs
						// loadMapInfo again.
						directionsWrapper.setVisibility(View.VISIBLE);
						share.setVisibility(View.VISIBLE);

						// The start marker uses displayOrigin as its title and directionsOrigin as
						// its snippet.
						drawRoute(displayOrigin, directionsOrigin);
					} else {
						//hide progress
				        railProgress.setVisibility(View.GONE);

				        if (locationsWasVisible) {
                            //reshow the locations list
                            locationsList.setVisibility(View.VISIBLE);
                            locationsList.clearChoices();
                            locationsList.requestLayout();
                        } else if (directionsWasVisible) {
                            //reshow the directions bar
                            directionsWrapper.setVisibility(View.VISIBLE);
                            // If driving was not already checked, checking it runs the driving
                            // listener, which requests driving directions for directionItemInfo.
                            driving.setChecked(true);
                        }
                        travelMode = MODE_DRIVING;
			        }
				} else {
					//hide progress
			        railProgress.setVisibility(View.GONE);

			        if (locationsWasVisible) {
                        //reshow the locations list
                        locationsList.setVisibility(View.VISIBLE);
                        locationsList.clearChoices();
                        locationsList.requestLayout();
                    } else if (directionsWasVisible) {
                        //reshow the directions bar
                        directionsWrapper.setVisibility(View.VISIBLE);
                        driving.setChecked(true);
                    }
                    // Falls back to driving even when the driving button was already checked.
                    travelMode = MODE_DRIVING;
					//show error message
                    showMessageDialog(IceDescriptions.get("directions", "noDirectionsErrorText"));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Replaces the markers with the route's start and end points, fits the camera to both and
	 * draws one polyline through every step. Requires map and a directions value with at least one
	 * route, which loadDirections ensures before calling.
	 */
	private void drawRoute(String originName, String originAddress) {
		//clear map
		map.clear();

		//create markers and add to list, draw markers
		List<MarkerOptions> points = new ArrayList<>();

		MarkerOptions startPoint = new MarkerOptions();
		startPoint.draggable(false);
		// Start and end positions come from the response, not from the inputs, so a typed address
		// is placed where the API resolved it.
		startPoint.position(new LatLng(directions.routes.get(0).startLat, directions.routes.get(0).startLng));
		startPoint.title(originName);
		startPoint.snippet(originAddress);
		startPoint.icon(BitmapDescriptorFactory.defaultMarker(120));
		points.add(startPoint);

		map.addMarker(startPoint);

		MarkerOptions endPoint = new MarkerOptions();
		endPoint.draggable(false);
		endPoint.position(new LatLng(directions.routes.get(0).endLat, directions.routes.get(0).endLng));
		endPoint.title(directions.routes.get(0).destination);
		endPoint.snippet(directions.routes.get(0).endAddress);
		points.add(endPoint);

		map.addMarker(endPoint);

		//find map bounds
		LatLngBounds.Builder boundingBuilder = new LatLngBounds.Builder();
		for (MarkerOptions point : points) {
			boundingBuilder.include(point.getPosition());
		}
		LatLngBounds bounds = boundingBuilder.build();
		// 200 is the padding in pixels kept between the bounds and the map edges.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));

		//build polyline
		PolylineOptions polyline = new PolylineOptions();
		List<LatLng> polyPoints;
		// Steps are decoded one at a time and appended in order, so the line runs continuously
		// from start to end.
		for (GoogleDirectionsRouteStep step : directions.routes.get(0).steps) {
			polyPoints = decodePolyline(step.polyline);
			for (LatLng point : polyPoints) {
				polyline.add(point);
			}
		}
		polyline.width(10);
		polyline.color(0x7F0000FF);

		//draw polyline
		map.addPolyline(polyline);
	}

    /**
     * Decodes the encoded polyline format of the Google Maps APIs. Each coordinate is a signed
     * delta from the previous point, stored as 5-bit chunks offset by 63 and scaled by 1e5. If
     * decoding fails, for example on a truncated string, the points decoded so far are returned.
     */
    private List<LatLng> decodePolyline(String encodedPath) {
    	List<LatLng> points = new ArrayList<>();

        // A null encodedPath throws here, outside the try.
        int len = encodedPath.length();

        try {
	        int index = 0;
	        int lat = 0;
	        int lng = 0;
	
	        while (index < len) {
	          int result = 0;
	          int shift = 0;
	          int b;
	          // The low 5 bits of each character carry data, least significant chunk first; a
	          // chunk value of 32 or more means another chunk follows. For example, 'A' (65) gives
	          // b = 2, which ends the value with result 2.
	          do {
	            b = encodedPath.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	          } while (b >= 32);
	          // Sign folding: an even result is a positive delta of result/2, and an odd one is
	          // negative. Result 2 gives +1, while result 1 (from '@') gives ~0 = -1.
	          int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	          lat += dlat;
	
	          shift = 0;
	          result = 0;
	          do {
	            b = encodedPath.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	          } while (b >= 32);
	          int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	          lng += dlng;
	          
	          // Deltas accumulate as integers and are divided only here, so a lat total of 1
	          // becomes 0.00001 degrees with no rounding drift.
	          double pointLat = lat / 1e5;
	          double pointLng = lng / 1e5;
	          points.add(new LatLng(pointLat, pointLng));
	        }
        } catch (Exception ex) {
            // A charAt past the end, from a chunk with no terminator, lands here.
            IceLogger.e(TAG, "Failure", ex);
        }
        return points;
      }

	/**
	 * Joins address, city and zip with ", ", skipping empty parts, and returns an empty string
	 * when info is null. With googleDirections the result becomes one '+'-separated token: "Main
	 * St 5", "Town" and "1234" give "Main St 5, Town, 1234" and then "Main+St+5+Town+1234".
	 */
	private String buildOriginAddress(boolean googleDirections) {
		String origin;
		if (info == null) {
			origin = "";
		} else {
			origin = info.address;
			if (!Utility.isStringNullOrEmpty(info.city)) {
				origin += ", " + info.city;
			}
            if (!Utility.isStringNullOrEmpty(info.zip)) {
                origin += ", " + info.zip;
            }

			if (googleDirections) {
				// Runs of spaces collapse first; then ", ", " ," and bare commas each become a
				// single '+', and any remaining spaces do too.
				origin = origin.trim().replaceAll(" +", " ").replace(", ", "+").replace(" ,", "+").replace(",", "+").replace(" ", "+");
			}
		}
		return origin;
	}
	
	/**
	 * Checking driving runs its listener, which loads directions for the current directionItemInfo
	 * if driving was not already checked; the other two buttons are unchecked explicitly.
	 */
	private void resetTravelMode() {
		//reset to driving
		travelMode = MODE_DRIVING;
		driving.setChecked(true);
		bus.setChecked(false);
		walking.setChecked(false);
	}

	/**
	 * Fires on every back-stack change but acts only once the directions fragment has been popped.
	 * It then reattaches the detached map fragment, rebuilds the list adapter, redraws the markers
	 * and unregisters itself.
	 */
	private FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
        	if (getFragmentManager().findFragmentById(R.id.mapsactivity_directionsfragment) == null) {
        		FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.attach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));
				transaction.commit();
				
				// A fresh adapter over the current items, which include any removals made by
				// initializeMap.
				locationsList.setAdapter(new MapLocationsAdapter(MapIceActivity.this, info.directionItems));
            	// Markers already exist by now, so this only redraws them.
            	initializeMap();

            	getFragmentManager().removeOnBackStackChangedListener(listener);
            }
        }
    };

	/**
	 * Builds an HTML summary of the first route: destination, end address, totals, a table of
	 * numbered steps, and a Google Maps link from the start address to the end address. Returns an
	 * empty string when there are no routes.
	 */
	private String createShareContent() {
		String content = "";
		
		if (directions.routes != null && directions.routes.size() > 0) {
		    content += "<b>" + directions.routes.get(0).destination + "</b>";
			content += "<br>" + directions.routes.get(0).endAddress;
			content += "<br>" + directions.routes.get(0).distance + " - " + directions.routes.get(0).duration;
			content += "<br><br>";
			content += "<table cellspacing=0 cellpadding=5>";
			content += "<tr>";
			content += "<th align=left>Instruction</th>";
			content += "<th align=left>Distance</th>";
			content += "<th align=left>Time</th>";
			content += "</tr>";
			// Steps are numbered from 1, so the first row starts with "1. " followed by that
			// step's instructions.
			for (int i = 0; i < directions.routes.get(0).steps.size(); i++) {
				content += "<tr>";
				content += "<td>" + (i+1) + ". " + directions.routes.get(0).steps.get(i).instructions + "</td>";
				content += "<td>" + directions.routes.get(0).steps.get(i).distance + "</td>";
				content += "<td>" + directions.routes.get(0).steps.get(i).duration + "</td>";
				content += "</tr>";
			}
			content += "</table>";
			content += "<br>";
			// Link addresses use the same '+' for spaces and dropped commas as the other URL
			// forms.
			content += "<a href=https://maps.google.com/maps?saddr=" + directions.routes.get(0).startAddress.replace(" ", "+").replace(",", "") + "&daddr=" + directions.routes.get(0).endAddress.replace(" ", "+").replace(",", "") + ">Show on Google Maps</a>";
			content += "<br><br>"; 
		}
		
		return content;
	}
}
