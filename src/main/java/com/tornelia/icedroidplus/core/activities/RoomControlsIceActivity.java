/*
 * Shows a room-controls layout received over a socket.io connection and sends taps on its controls
 * back as JSON commands. onResume starts startConnection on a background pool; it connects through
 * RoomControlsGateway with growing back-off. On success, socketIOCallback subscribes to the room
 * and registers handlers for the "configUpdate" and "update" events. Those handlers store the
 * configuration or status on the socket thread and post redraws to the UI thread, where
 * displayConfiguration builds the current view and buttonListener turns clicks into commands.
 * onPause stops the loop and disconnects, while the configuration, view index and thermostat
 * status are carried across recreation.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DynamicGridLayout;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.ThermostatControl;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.domain.ThermostatStatus;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class RoomControlsIceActivity extends BaseIceActivity {
	public static final String TAG = "RoomControlsActivity";

	// Latest parsed layout; written by the configUpdate handler on the socket thread and read by
	// displayConfiguration and buttonListener on the UI thread.
	private RoomControlsConfiguration configuration;
	DynamicGridLayout grid;
	private ImageButton previous;
	private ImageButton next;
	private TextViewPlus viewTitle;
	private TextViewPlus noData;
	private TextViewPlus noConnection;
	// Index into configuration.views of the page on screen; kept in range by the wrap-around in
	// the previous/next handlers and by the clamp after a config update.
	private int currentViewIndex = 0;
	private ThermostatControl thermostat;
	// Last known thermostat state; passed back into ThermostatStatus.parseJsonObject so each
	// status message can build on it, and cleared whenever the page changes.
	private ThermostatStatus thermostatStatus;
	// Width from Utility.getViewportWidth, used both as the slide-out distance and, divided by
	// four, as the swipe threshold.
	private float xMax = 0;
	// Raw X of the ACTION_DOWN that started the current swipe; later events are measured relative
	// to it.
	private float xOrigin = 0;
	// Switches built for the current page only, so "state" updates can find them by control id;
	// rebuilt from null on every display.
	private ArrayList<RadioButtonPlus> switchList;
	private RoomControlsControl updateControl;

	// Connection attempt counter: -1 means no attempt has been made yet, so the first attempt
	// skips the sleep; a successful connect resets it to 0.
	private int retries = -1;
	private RelativeLayout dimmerLayout;
	private ButtonPlus close;
	private ButtonPlus connectionLossCloseButton;
	private ImageView image;
	private RadioButtonPlus stateButton;

	// Cleared in onPause so a pending or sleeping startConnection run stops instead of
	// reconnecting.
	private boolean keepAlive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set up the view
		super.onCreate(savedInstanceState, R.layout.room_controls_activity_layout);

		// Restores the thermostat status written by onSaveInstanceState under the same
		// "thermstatus" key.
		if (savedInstanceState != null) {
			thermostatStatus = savedInstanceState.getParcelable("thermstatus");
		}
		// Picks up the map returned by onRetainNonConfigurationInstance, so after a rotation the
		// old configuration and page are reused without waiting for the server.
		HashMap<String, Object> map = (HashMap<String, Object>) getLastNonConfigurationInstance();
		if ( map != null )
		{
			this.configuration = (RoomControlsConfiguration) map.get("configuration");
			this.currentViewIndex = (Integer) map.get("currentViewIndex");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IceLogger.d(TAG, "Calling reconnect from onResume");
		// Re-armed here because onPause clears it; without this, startConnection would finish the
		// activity at once.
		this.keepAlive = true;

		// Runs on a pool thread because startConnection may block in Thread.sleep during back-off.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(this.startConnection);
	}

	@Override
	protected void onPause() {
		IceLogger.d(TAG, "onPause called");

		// Stop further connection attempts
		this.keepAlive = false;

		// Unsubscribe to room controls
		RoomControlsGateway.getInstance().unsubscribe(GlobalSettings.getInstance().roomControlsRoom);

		// Unsubscribing before disconnecting lets the gateway tell the server while the socket is
		// still open.
		RoomControlsGateway.getInstance().disconnect(true);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		IceLogger.d(TAG, "onDestroy called");
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		// Only this map is returned; the keys must match those read in onCreate.
		super.onRetainNonConfigurationInstance();
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("configuration", this.configuration);
		map.put("currentViewIndex", new Integer(this.currentViewIndex));
		return map;
	}
	@Override
	protected void getViews() {
		this.close = (ButtonPlus) this.findViewById(R.id.roomcontrols_close);
		this.close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.connectionLossCloseButton = (ButtonPlus) this.findViewById(R.id.roomcontrols_connection_lost_close);
		this.connectionLossCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.grid = (DynamicGridLayout) this.findViewById(R.id.roomcontrols_grid);
		this.viewTitle = (TextViewPlus) this.findViewById(R.id.roomcontrols_view);
		this.previous = (ImageButton) this.findViewById(R.id.roomcontrols_viewprevious);
		this.next = (ImageButton) this.findViewById(R.id.roomcontrols_viewnext);

		this.noData = (TextViewPlus) this.findViewById(R.id.roomcontrols_nodata);
		this.noConnection = (TextViewPlus) this.findViewById(R.id.roomcontrols_connection_lost);
		this.dimmerLayout = (RelativeLayout) this.findViewById(R.id.roomcontrols_dimmer_layout);
	}

	@Override
	protected void setListeners() 
	{

		// No special listeners here
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.thermostatStatus != null) {
			outState.putParcelable("thermstatus", this.thermostatStatus);
		}
	}

	@Override
	protected void setIceDescriptions() {
		this.noData.setText(IceDescriptions.get("dashboard", "roomControlsNoDataText"));
		this.noConnection.setText(IceDescriptions.get("roomControls", "connectionLost"));
	}

	// Rebuilds the grid for configuration.views[currentViewIndex] and must run on the UI thread.
	// When there is more than one view it wires previous/next and swipe paging; each page change
	// slides the grid away, and the animation end calls this method again to draw the new page.
	// With no configuration or no views it only shows the no-data text.
	final void displayConfiguration() {
		IceLogger.d(TAG, "start displayConfiguration()");
		if (this.configuration != null && this.configuration.views.size() > 0) {
			this.noData.setVisibility(View.GONE);
			this.grid.removeAllViews();
			// Paging controls are only wired when there is something to page to; the listeners are
			// replaced on each rebuild.
			if (this.configuration.views.size() > 1) {

				// Add listeners for buttons and gestures
				this.previous.setVisibility(View.VISIBLE);
				this.previous.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dropping the cached status keeps the old page's thermostat values from
						// being pushed into the next page's thermostat.
						thermostatStatus = null;
						viewTitle.animate().alpha(0);
						if (configuration != null && configuration.views != null) {
							// Both arrows stay disabled until displayConfiguration finishes
							// drawing, so repeated taps cannot stack animations or skip past pages
							// mid-slide.
							previous.setEnabled(false);
							next.setEnabled(false);
							currentViewIndex--;
							// Wraps to the last view; for example, with 3 views, index 0 becomes
							// 2.
							if (currentViewIndex < 0) {
								currentViewIndex = configuration.views.size() - 1;
								grid.removeAllViews();
							}
							xMax = Utility.getViewportWidth(context);
							// Slides the grid right by the viewport width while fading it out; the
							// redraw happens only when the fade ends.
							grid.animate().x(xMax);
							grid.animate().alpha(0).setListener(new Animator.AnimatorListener() {
								public void onAnimationCancel(Animator animation) {}
								public void onAnimationRepeat(Animator animation) {}
								public void onAnimationStart(Animator animation) {}

								public void onAnimationEnd(Animator animation) {
									// Removing the listener first keeps this end callback from
									// firing again for later animations on the same view.
									animation.removeAllListeners();
									displayConfiguration();
								}
							});
						}
					}

				});
				this.next.setVisibility(View.VISIBLE);
				this.next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						thermostatStatus = null;
						viewTitle.animate().alpha(0);
						if (configuration != null && configuration.views != null) {
							previous.setEnabled(false);
							next.setEnabled(false);
							currentViewIndex++;
							// Wraps to the first view; for example, with 3 views, index 3 becomes
							// 0.
							if (currentViewIndex >= configuration.views.size()) {
								currentViewIndex = 0;
								grid.removeAllViews();
							}
							xMax = Utility.getViewportWidth(context);
							// Slides left for "next", mirroring the rightward slide used by
							// "previous".
							grid.animate().x(xMax * -1);
							grid.animate().alpha(0).setListener(new Animator.AnimatorListener() {
								public void onAnimationCancel(Animator animation) {}
								public void onAnimationRepeat(Animator animation) {}
								public void onAnimationStart(Animator animation) {}

								public void onAnimationEnd(Animator animation) {
									animation.removeAllListeners();
									displayConfiguration();
								}
							});
						}
					}

				});

				// Swipe actions
				this.grid.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						// Masking strips the pointer index bits so multi-touch variants of
						// DOWN/UP/MOVE match these cases.
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							xMax = Utility.getViewportWidth(context);
							xOrigin = event.getRawX();
							break;
						case MotionEvent.ACTION_UP:
							float x = event.getRawX() - xOrigin;
							// A swipe pages only when it travels more than a quarter of the
							// viewport. For example, with a width of 1200 the threshold is 300: a
							// 400 rightward drag goes to the previous page, while a 200 leftward
							// drag snaps back.
							if (Math.abs(x) > xMax / 4) {
								if (x > 0) {
									previous.performClick();
								} else {
									next.performClick();
								}
							} else {
								grid.animate().x(0);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							x = event.getRawX() - xOrigin;
							grid.setX(x);
							break;
						}

						// Consuming every event keeps the grid receiving MOVE and UP for the whole
						// gesture.
						return true;
					}

				});
			}

			// When we are doing a rebuild, each time we need to zero out 
			//  these elements so that we don't hold on to artifacts that 
			//  shouldn't be displayed anymore
			this.thermostat = null;
			this.switchList = null;

			// Set the view title
			this.viewTitle.setText(this.configuration.views.get(this.currentViewIndex).name);
			this.viewTitle.animate().alpha(1);
			// Clearing the listener stops the page-change end callback from re-entering this
			// method when this restore animation ends.
			this.grid.animate().x(0).alpha(1).setListener(null);

			// Each control carries separate land* and port* geometry, and only the set for the
			// current orientation is used; control types other than the four below are skipped.
			if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {

				// Create the controls of the current view
				for (RoomControlsControl control: this.configuration.views.get(this.currentViewIndex).controls) {
					if (control.type.equals("label")) {
						this.grid.addLabel(control.landX, control.landY, control.landWidth, control.landHeight, control.label);
					} 
					else if (control.type.equals("button")) {
						ButtonPlus button = this.grid.addButton(control.landX, control.landY, control.landWidth, control.landHeight, control.label);
						button.setTag(control);
						button.setOnClickListener(buttonListener);
					}

					else if (control.type.equals("switch")) {
						// Switches start with their "off" text; the real state arrives later
						// through "state" updates or a user tap.
						RadioButtonPlus radioButton = this.grid.addRadioButton(control.landX, control.landY, control.landWidth, control.landHeight, control.switchExtra.ControlTextOff);
						radioButton.setTag(control);
						radioButton.setOnClickListener(buttonListener);

						// Hang-onto the switches, there is an update handler that might handle an 
						//   update as the switches are being built.
						if (this.switchList == null) {
							this.switchList = new ArrayList<RadioButtonPlus>(10);
						}
						this.switchList.add(radioButton);
					}

					else if (control.type.equals("thermostat")) {
						// The last thermostat control on the page becomes this.thermostat, the
						// only one that status updates reach.
						this.thermostat = this.grid.addThermostat(control.landX, control.landY, control.landWidth, control.landHeight, this.configuration, this.configuration.views.get(this.currentViewIndex).id);
						this.thermostat.setTag(control);
						if (control.thermExtra != null) {
							this.thermostat.setThermExtraInfo(control.thermExtra);
						}
						// The layout is updated after the extra info is set, and the cached status
						// is applied last so it lands on the finished layout.
						this.thermostat.updateThermostatLayout();
						if (this.thermostatStatus != null) {
							this.thermostat.updateThermostat(this.thermostatStatus);
						}
					}
				}
			} else {

				// Create the controls of the current view
				for (RoomControlsControl control: this.configuration.views.get(this.currentViewIndex).controls) {
					if (control.type.equals("label")) {
						this.grid.addLabel(control.portX, control.portY, control.portWidth, control.portHeight, control.label);
					} 
					else if (control.type.equals("button")) {
						ButtonPlus button = this.grid.addButton(control.portX, control.portY, control.portWidth, control.portHeight, control.label);
						button.setTag(control);
						button.setOnClickListener(buttonListener);
					}

					else if (control.type.equals("switch")) {
						RadioButtonPlus radioButton = this.grid.addRadioButton(control.portX, control.portY, control.portWidth, control.portHeight, control.switchExtra.ControlTextOff);
						radioButton.setTag(control);
						radioButton.setOnClickListener(buttonListener);

						// Hang-onto the switches, there is an update handler that might handle an 
						//   update as the switches are being built.
						if (this.switchList == null) {
							this.switchList = new ArrayList<RadioButtonPlus>(10);
						}
						this.switchList.add(radioButton);
					}

					else if (control.type.equals("thermostat")) {
						this.thermostat = this.grid.addThermostat(control.portX, control.portY, control.portWidth, control.portHeight, this.configuration, this.configuration.views.get(this.currentViewIndex).id);
						this.thermostat.setTag(control);
						if (control.thermExtra != null) {
							this.thermostat.setThermExtraInfo(control.thermExtra);
						}
						this.thermostat.updateThermostatLayout();
						if (this.thermostatStatus != null) {
							this.thermostat.updateThermostat(this.thermostatStatus);
						}
					}
				}
			}
			// Re-enables the arrows disabled by the page-change handlers, ending the lockout once
			// the new page is drawn.
			this.previous.setEnabled(true);
			this.next.setEnabled(true);
		}
		else {
			this.noData.setVisibility(View.VISIBLE);
		}
	}

	private void end() {
		IceLogger.d(TAG, "Killing RoomControls Activity");
		finish();
	}

	// Called by the socket client, not on the ui thread.
	private ConnectCallback socketIOCallback = new ConnectCallback() {

		@Override
		public void onConnectCompleted(Exception ex, SocketIOClient socket) {
			IceLogger.w(TAG, "Connection complete", ex);
			if (ex != null) {
				// On Error we need to reconnect after sleeping.
				AsyncTask.THREAD_POOL_EXECUTOR.execute(RoomControlsIceActivity.this.startConnection);
			} else {

				// RoomControlsGateway will set the socket.  If it returns false 
				// we ignore the set-up
				if (RoomControlsGateway.getInstance().setConnectedIOClient(socket) == false) {
					return;
				}

				// Reset the retry count and subscribe to the callback
				RoomControlsIceActivity.this.retries = 0;
				RoomControlsGateway.getInstance().subscribe(GlobalSettings.getInstance().roomControlsRoom);

				// We may have dimmed the screen, if so, we need to unhide it
				RoomControlsIceActivity.this.runOnUiThread(RoomControlsIceActivity.this.restoreScreen);

				// A held configuration is redrawn at once; without one, nothing is drawn until a
				// "configUpdate" event arrives.
				if (RoomControlsIceActivity.this.configuration != null) {
					RoomControlsGateway.getInstance().getConfiguration();
					RoomControlsIceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							IceLogger.d(TAG, "First call to display config.");
							RoomControlsIceActivity.this.displayConfiguration();
						}
					});
				}
				socket.setErrorCallback(new ErrorCallback() {

					@Override
					public void onError(String error) {
						IceLogger.d(TAG, "ERROR: " + error);
					}

				});

				socket.setExceptionCallback(new ExceptionCallback(){

					@Override
					public void onException(Exception ex) {
						IceLogger.w(TAG, "EXCEPTION: " + GlobalSettings.getInstance().roomControlsUrl, ex);
					}

				});

				// Setup the DISCONNECT callback.  Unless the gateway is doing an anticipated 
				//   reconnect, dim the screen and start connecting again
				socket.setDisconnectCallback(new DisconnectCallback() {
					@Override
					public void onDisconnect(Exception ex) {
						IceLogger.w(TAG, "DISCONNECTED: " + GlobalSettings.getInstance().roomControlsUrl, ex);
						// A disconnect the gateway expects as part of its own reconnect is
						// ignored; any other disconnect dims the screen and restarts the back-off
						// loop.
						if (RoomControlsGateway.getInstance().isReconnect() == false) {
							IceLogger.d(TAG, "Not from anticipated reconnection");
							RoomControlsIceActivity.this.runOnUiThread(RoomControlsIceActivity.this.dimScreen);
							AsyncTask.THREAD_POOL_EXECUTOR.execute(RoomControlsIceActivity.this.startConnection);
						}
					}
				});                        

				// Setup the reconnect callback
				socket.setReconnectCallback(new ReconnectCallback(){
					@Override
					public void onReconnect() {

						// We may have to switch this back from being disconnected
						IceLogger.d(TAG, "RECONNECTED: " + GlobalSettings.getInstance().roomControlsUrl);
						// The subscription is renewed after every reconnect, then the dimmer is
						// lifted.
						RoomControlsGateway.getInstance().subscribe(GlobalSettings.getInstance().roomControlsRoom);
						RoomControlsIceActivity.this.runOnUiThread(RoomControlsIceActivity.this.restoreScreen);
					}
				});

				socket.on("configUpdate", new EventCallback() {
					@Override
					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
						JSONObject message;
						try {
							// The payload is read from the first event argument; a missing or
							// non-object argument throws before any state changes.
							message = (JSONObject) arguments.get(0);
							IceLogger.d(TAG, "Got new config");
							// The parsed configuration is assigned on the socket thread while
							// displayConfiguration reads it on the UI thread. currentViewIndex is
							// brought back within the new view count.
							RoomControlsIceActivity.this.configuration = RoomControlsConfiguration.parseJsonObject(RoomControlsIceActivity.this, message);
							// For example, if page 3 was showing and the new configuration has 2
							// views, the index resets to 0.
							if (currentViewIndex >= configuration.views.size()) {
								currentViewIndex = 0;
							}

							IceLogger.d(TAG, message.toString());
							RoomControlsIceActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IceLogger.d(TAG, "called from "+SOCKET_EVENT_CONFIG_UPDATE);
									displayConfiguration();
								}
							});
						} catch (JSONException e) {
							IceLogger.e(TAG, "There was a problem parsing the room controls status config update.", e);
						} 
					}
				});

				socket.on("update", new EventCallback() {
					@Override
					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
						JSONObject message;
						try {
							message = (JSONObject) arguments.get(0);

							IceLogger.d(TAG, message.toString());
							// "status" messages feed the thermostat, and "state" messages set
							// switches; other command types are ignored.
							if (message.has("commandType") && message.getString("commandType").equals("status")) {

								// Only replace the current status when the parse returned one
								final ThermostatStatus tempStatus = ThermostatStatus.parseJsonObject(message, thermostatStatus, configuration.views.get(currentViewIndex).id);
								if (tempStatus != null) {
									thermostatStatus = tempStatus;
								}
								RoomControlsIceActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Both checks are needed because the page may have no
										// thermostat, or the parse may never have produced a
										// status.
										if (thermostat != null && thermostatStatus != null) {
											thermostat.updateThermostat(thermostatStatus);
										}
									}
								});
							} 
							else if (message.has("commandType") && message.getString("commandType").equals("state")) {
								// Both fields are read before posting, so a malformed message
								// fails here on the socket thread and never reaches the UI.
								final boolean value = message.getBoolean("value");
								final String updateId = message.getString("controlID");
								// switchList only holds the switches of the view currently built;
								// state updates for controls on other views are dropped. Every
								// switch whose id matches is updated, not only the first.
								// The switches are built on the UI thread by the display posted for the configuration, so the
								// update is applied there after it.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (switchList != null) {
											RadioButtonPlus radioButtonTemp;
											for ( int j = 0 ; j < switchList.size(); j++) {
												radioButtonTemp = switchList.get(j);
												updateControl = (RoomControlsControl) radioButtonTemp.getTag();
												if (updateControl.id.equals(updateId)) {
													IceLogger.d(TAG, "found: " + updateControl.id);
													final RadioButtonPlus radioButtonTemp2 = radioButtonTemp;
													// This already runs on the UI thread, so
													// runOnUiThread executes the inner runnable
													// immediately rather than queueing it.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															RoomControlsControl radioSwitch = (RoomControlsControl) radioButtonTemp2.getTag();
															if ( radioButtonTemp2 != null )
															{
																// Selected state is set together with checked state
																// because buttonListener reads isSelected to decide
																// which value to send next.
																radioButtonTemp2.setSelected(value);
																radioButtonTemp2.setChecked(value);
																if (value) {
																	radioButtonTemp2.setText(radioSwitch.switchExtra.ControlTextOn);
																} else {
																	radioButtonTemp2.setText(radioSwitch.switchExtra.ControlTextOff);
																}
															}
														}
													});
												}
											}
										}
									}
								});
							}
						} catch (Exception e) {
							IceLogger.e(TAG, "There was a problem parsing the room controls status event update.", e);
						} 
					}
				});
			}
		}
	};

	// Start the connection
	Runnable startConnection = new Runnable() {

		@Override
		public void run() {

			// This is asynchronous from the main UI thread
			IceLogger.d(TAG, "Starting connection attempt");

			// Dim the screen when retrying
			if (RoomControlsIceActivity.this.retries > 0) {
				// The first two attempts leave the screen alone; from the third, retries is above
				// 0 and the dimmer is shown.
				RoomControlsIceActivity.this.runOnUiThread(RoomControlsIceActivity.this.dimScreen);
			}

			// Finish if we are already connected, if we have been killed, or if we 
			// have reached our retry limit
			if (RoomControlsGateway.getInstance().isConnected() || RoomControlsIceActivity.this.keepAlive == false || RoomControlsIceActivity.this.retries >= RETRY_COUNT) {
				IceLogger.d(TAG, "No need to attempt to connect");
				RoomControlsIceActivity.this.finish();
				return;
			}
			UUID id = java.util.UUID.randomUUID();

			// If we are not on the first attempt we need to back off.  
			// This routine is called on a new thread so a thread.sleep
			// is ok.
			if (RoomControlsIceActivity.this.retries != -1) {
				try {
					if (RoomControlsIceActivity.this.retries == 0) {

						// First flap so just sleep for a sec
						IceLogger.d(TAG, "sleeping 1000ms");
						Thread.sleep(1000);
					} else {

						// sleep 5 seconds per retry
						IceLogger.d(TAG, "sleeping " + (5000 * RoomControlsIceActivity.this.retries) + "ms");
						Thread.sleep(5000 * RoomControlsIceActivity.this.retries);
					}
				} catch (InterruptedException e) {
					IceLogger.e(TAG, "Thread Interrupted", e);
				}
			}      

			// If we are already trying to finish or we somehow completed finishing we should abort.
			if (RoomControlsIceActivity.this.isFinishing() || RoomControlsIceActivity.this.isDestroyed()) {
				IceLogger.d(TAG, "No need to attempt to connect");
				return;
			}

			// Send the host url
			// Send the code version
			// Send the cloud messaging token
			// An instance ID, which we build to be a guid
			// The callback
			IceLogger.d(TAG, "Attempting to connect to(" + RoomControlsIceActivity.this.retries +"): " + GlobalSettings.getInstance().roomControlsUrl + " id: " + id.toString());
			RoomControlsGateway.getInstance().connect(
					GlobalSettings.getInstance().roomControlsUrl, 
					"4.20.2-15-google", 
					CloudMessagingHelper.getCloudMessagingToken(RoomControlsIceActivity.this.context),
					id, 
					RoomControlsIceActivity.this.socketIOCallback);
			// Incremented after connect returns, so the callback's reset to 0 on success and the
			// next run's back-off both depend on this order.
			RoomControlsIceActivity.this.retries++;
		}
	};

	// Shows the dimmer overlay during connection trouble; must run on the UI thread.
	Runnable dimScreen = new Runnable() {

		@Override
		public void run() {
			RoomControlsIceActivity.this.dimmerLayout.setVisibility(View.VISIBLE);
			// Swallow clicks so they don't pass through the dimmer
			RoomControlsIceActivity.this.dimmerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}

			});
		}
	};

	// Hides the dimmer and removes its listener so clicks reach the controls again; must run on
	// the UI thread.
	Runnable restoreScreen = new Runnable() {

		@Override
		public void run() {
			IceLogger.d(TAG, "Restoring screen");
			RoomControlsIceActivity.this.dimmerLayout.setVisibility(View.INVISIBLE);
			RoomControlsIceActivity.this.dimmerLayout.setOnClickListener(null);
		}
	};


	private static final String COMMAND_SWITCH = "state";
	private static final String COMMAND_BUTTON = "button";
	private static final String SOCKET_EVENT_SPECIAL_MESSAGE = "specialMessage";
	// Limit checked by startConnection; with retries counting up from 0 after the first attempt,
	// it allows the initial connect plus four back-off retries.
	private static final int RETRY_COUNT = 4;
	private static final String SOCKET_EVENT_CONFIG_UPDATE = "configUpdate";
	private static final String SOCKET_EVENT_UPDATE = "update";

	// Shared by every button and switch; the tapped control comes from the view tag set in
	// displayConfiguration. The JSON carries room, view and control ids, a commandType and a
	// value.
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			final RoomControlsControl control = (RoomControlsControl) view.getTag();

			JSONBuilder json = new JSONBuilder();

			json.addField("roomID", RoomControlsIceActivity.this.configuration.roomNumber);
			// The view id is taken from the page currently shown, so a tap always reports the
			// visible page.
			json.addField("viewID", Integer.toString(RoomControlsIceActivity.this.configuration.views.get(RoomControlsIceActivity.this.currentViewIndex).id));
			json.addField("controlID", control.id);

			if (control.type.equals("switch")) {
				json.addField("commandType", COMMAND_SWITCH);  
				// The switch is updated on screen before the command is sent, and a later "state"
				// update from the server can overwrite it. For example, tapping an unselected
				// switch sends "1" and shows ControlTextOn.
				if (view.isSelected())	// selected and pressed once more turns it off
				{
					json.addField("value", "0");
					view.setSelected(false);
					final RadioButtonPlus switchButton = (RadioButtonPlus) view;
					switchButton.setChecked(false);
					switchButton.setText(control.switchExtra.ControlTextOff);
				}
				else
				{
					json.addField("value", "1");
					view.setSelected(true);
					final RadioButtonPlus switchButton = (RadioButtonPlus) view;
					switchButton.setChecked(true);
					switchButton.setText(control.switchExtra.ControlTextOn);
				}
			} else {
				// Plain buttons always send value "1" with commandType "button".
				json.addField("value", "1");  
				json.addField("commandType", COMMAND_BUTTON);
			}
			RoomControlsGateway.getInstance().sendCommand(json.toString());

		}
	};
}
