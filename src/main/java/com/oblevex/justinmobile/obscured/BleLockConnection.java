package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.obscured.ConnectionFsm.ConnectionEvent;
import com.oblevex.justinmobile.obscured.ConnectionFsm.ConnectionState;
import com.oblevex.justinmobile.sdk.BleConstants;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Collections;
import java.util.List;

/**
 * BleLockConnection is the connection to a lock over BLE. Handles the GATT
 * connection events and checks the protocol version of the lock before
 * handing over to the protocol handler.
 */
public class BleLockConnection extends BleConnectionBase {

	// Create class logger
	private AppLogger logger = LoggerFactory.getLogger(BleLockConnection.class);

	/**
	 * Constructor.
	 * 
	 * @param deviceContext
	 *            Context in which the lock exists
	 * @param scannedPeripheral
	 *            Low level device data
	 * @param bleService
	 *            BleService
	 * 
	 */
	public BleLockConnection(Context deviceContext, JustinBleService bleService, ScannedPeripheral scannedPeripheral) {

		// Initialize class fields
		super(deviceContext, bleService, scannedPeripheral);
	}

	@Override
	protected void handleBroadcast(Intent intent) {
		final String action = intent.getAction();

		if (action != null) {
			switch (action) {
			// Cancels the connection timeout posted on the shared handler; any other pending posts
			// on that handler are removed as well.
			case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
				// connected: cancel the pending connection timeout
				handler.removeCallbacksAndMessages(null);
				this.connectionFlags.setConnected(true);
				break;
			case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
				this.connectionFlags.setConnected(false);
				// A disconnect while IDLE is ignored, so the disconnect handler and its retry
				// decision run only for a connection in progress.
				if (stateContext.getState() != ConnectionState.IDLE) {
					logger.debug("ACTION_GATT_DISCONNECTED received");
					stateContext.error = new JustinException(406);
					stateContext.trigger(ConnectionEvent.disconnect);
				}
				break;
			case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
				// Services discovered before the connected broadcast, or after the connection
				// stopped running, do not advance the state machine.
				if (connectionFlags.isRunning() && connectionFlags.isConnected()) {
					logger.debug("Triggering connectedWithServices when: " + stateContext.getState().name());
					stateContext.trigger(ConnectionEvent.connectedWithServices);
				} else {
					logger.warn("Triggered connectedWithServices when running: " + connectionFlags.isRunning()
							+ " and connected: " + connectionFlags.isConnected());
				}
				break;
			case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
				final String extraData = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");

				logger.debug("Received data: " + extraData);

				if (stateContext.getState() == ConnectionState.READ_PROTOCOL_INFO) {
					// Six hex characters: a two-character protocol id followed by a four-character
					// version, e.g. "01" + "0102".
					if (extraData.length() == 6) {
						// protocol id (first 2 characters) followed by the
						// version
						final String protocolId = extraData.substring(0, 2);
						final String versionReceived = extraData.substring(2);

						// Any other protocol id triggers no event, so the state machine stays in
						// READ_PROTOCOL_INFO.
						if (protocolId.compareTo("01") == 0) {
							final byte[] versionBytes = HexCodec.decode(versionReceived);
							ProtocolUtils.processResponse(versionBytes);
							stateContext.lockVersion = HexUtil.toHex(versionBytes);
							stateContext.trigger(ConnectionEvent.receivedProtocolInfo);
						}
					} else {
						stateContext.trigger(ConnectionEvent.unexpectedResponse);
					}
				}
				break;
			case "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED":
				if (stateContext.getState() == ConnectionState.WRITE_APP_PROTOCOL) {
					stateContext.trigger(ConnectionEvent.readProtocolInfo);
				}
				break;
			}
		}
	}

	@Override
	protected void buildStateMachine() {

		// Built only once; repeated calls keep the existing machine and its registered handlers.
		if (stateMachine != null) {
			return;
		}

		// One linear path IDLE → CONNECTED_WITH_SERVICES → WRITE_APP_PROTOCOL → READ_PROTOCOL_INFO
		// → HANDLE_PROTOCOL_VERSION; from every state after IDLE, disconnect returns to IDLE.
		stateMachine = StateMachineBuilder
				.startAt(ConnectionState.IDLE)
				.withTransitions(
						StateMachineBuilder
								.on(ConnectionEvent.connectedWithServices)
								.to(ConnectionState.CONNECTED_WITH_SERVICES)
								.then(StateMachineBuilder.on(ConnectionEvent.writeAppProtocol)
										.to(ConnectionState.WRITE_APP_PROTOCOL)
										.then(StateMachineBuilder.on(ConnectionEvent.readProtocolInfo)
												.to(ConnectionState.READ_PROTOCOL_INFO)
												.then(StateMachineBuilder.on(ConnectionEvent.receivedProtocolInfo)
														.to(ConnectionState.HANDLE_PROTOCOL_VERSION)
														.then(StateMachineBuilder.on(ConnectionEvent.disconnect).to(
																ConnectionState.IDLE)),
														StateMachineBuilder.on(ConnectionEvent.disconnect).to(
																ConnectionState.IDLE)),
												StateMachineBuilder.on(ConnectionEvent.disconnect).to(
														ConnectionState.IDLE))))
				.withDefaultHandler(new DefaultStateHandler());
	}

	@Override
	protected void registerStateHandlers() {

		stateMachine.onStateEntered(ConnectionState.IDLE, new StateCallback<StateContext>() {

			@Override
			public void onState(StateContext context) {
			}
		});

		stateMachine.onEventReceived(ConnectionEvent.disconnect, new StateCallback<DisconnectContext>() {

			@Override
			public void onState(DisconnectContext context) {
				// Here we manage errors, if there are any.
				if (stateContext.error != null) {
					final int currentErrorCode = stateContext.error.getErrorCode();
					// Only 409 (wrong service layout) and 406 (GATT disconnect) can retry; 406
					// retries only when a protocol handler exists and allows it.
					final boolean shouldRetry = (currentErrorCode == 409)
							|| ((currentErrorCode == 406) && (protocolHandler != null) && (protocolHandler
									.canRetry()));
					onDisconnected(stateContext.error, true, shouldRetry);
				} else {
					// A disconnect with no recorded error is reported as 400 without a retry.
					onDisconnected(new JustinException(400), true);
				}
			}
		});

		stateMachine.onStateEntering(ConnectionState.CONNECTING, new StateCallback<StateContext>() {
			@Override
			public void onState(StateContext context) {
			}
		});

		stateMachine.onStateEntered(ConnectionState.CONNECTED_WITH_SERVICES, new StateCallback<StateContext>() {
			@Override
			public void onState(StateContext context) throws Exception {
				logger.debug("CONNECTED AND GOT SERVICES");
				// Deferred so the write starts after the current transition has finished.
				context.triggerDeferred(ConnectionEvent.writeAppProtocol);
			}
		});

		// write the app protocol command to the wrapper service characteristic
		stateMachine.onStateEntered(ConnectionState.WRITE_APP_PROTOCOL, new StateCallback<StateContext>() {
			@Override
			public void onState(StateContext context) {

				// grab the supported services
				final Optional<List<BluetoothGattService>> maybeServices = Optional.fromNullable(gattClient.getSupportedGattServices());

				// prepare the request...
				final KeyTagRequest killRequest = new KeyTagRequest(KeyTagRequest.DEFAULT);

				// ...and get the key tag by calling its provider
				final KeyTag killTag = keyTagProvider.getKeyTag(killRequest);

				// disconnect unless the service is composed of a single
				// service supporting the application protocol and a key tag
				// is available
				if (maybeServices.isPresent() && (maybeServices.get().size() == 1) && (killTag != null)) {

					BluetoothGattService commWrapperService = maybeServices.get().get(0);
					BluetoothGattCharacteristic appProtocolChar = commWrapperService.getCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID);

					// prepare the command to be sent to the lock, with
					// timestamp 0
					ProtocolCommand unlockCommand = new ProtocolCommand(0, new byte[] { 0x01 });
					appProtocolChar.setValue((new CommandEncoder()).encode(Collections.singletonList(unlockCommand)));
					// When the write is not started the machine disconnects, but the debug log
					// below still runs.
					if (!gattClient.writeCharacteristic(appProtocolChar)) {
						context.trigger(ConnectionEvent.disconnect);
					}
					logger.debug("WRITE_APP_PROTOCOL");
				} else {
					context.trigger(ConnectionEvent.disconnect);
				}
			}
		});

		// read the protocol info characteristic
		stateMachine.onStateEntered(ConnectionState.READ_PROTOCOL_INFO, new StateCallback<StateContext>() {
			@Override
			public void onState(StateContext context) {

				final Optional<List<BluetoothGattService>> maybeServices = Optional.fromNullable(gattClient.getSupportedGattServices());

				// if there is one (and only one service) it is the
				// services wrapper service
				if (maybeServices.isPresent() && (maybeServices.get().size() == 1)) {

					BluetoothGattService commWrapperService = maybeServices.get().get(0);
					BluetoothGattCharacteristic protocolInfoChar = commWrapperService.getCharacteristic(BleConstants.READ_CHARACTERISTIC_UUID);

					if (!gattClient.readCharacteristic(protocolInfoChar)) {
						context.trigger(ConnectionEvent.disconnect);
					} else {
						logger.debug("VERSION INFO SUCCESSFULLY READ");
					}

				} else {
					// A layout other than one service records 409, which the disconnect handler
					// treats as retryable.
					context.error = new JustinException(409);
					context.trigger(ConnectionEvent.disconnect);
				}

			}
		});

		stateMachine.onStateEntered(ConnectionState.HANDLE_PROTOCOL_VERSION, new StateCallback<StateContext>() {
			@Override
			public void onState(StateContext context) {

				logger.debug("HANDLE_PROTOCOL_VERSION");

				int retVal = 0;

				logger.debug("Lock version: " + stateContext.lockVersion);

				// if there is an error in handling the version received or
				// if the protocol is not supported
				if (TextUtils.isEmpty(stateContext.lockVersion)
						|| !ProtocolHandlerFactory.isSupported(stateContext.lockVersion)) {
					retVal = 1;
					logger.debug("Error managing received version");
				}

				// clear the pending state
				clearPendingState();

				if (retVal != 0) {
					// An empty or unsupported version is reported as 412, which never triggers a
					// retry.
					context.error = new JustinException(412);
					logger.warn(context.error.getMessage());
					context.trigger(ConnectionEvent.disconnect);
				} else {
					// protocol version OK, create and start the handler for it
					protocolHandler = ProtocolHandlerFactory.create(stateContext.lockVersion, deviceContext,
							gattClient, bleService, connectionFlags);

					// When the factory returns no handler, the disconnect has no error set and is
					// reported as 400.
					if (protocolHandler == null) {
						context.trigger(ConnectionEvent.disconnect);
						return;
					}

					protocolHandler.start(keyTagProvider);
				}
			}
		});
	}
}
