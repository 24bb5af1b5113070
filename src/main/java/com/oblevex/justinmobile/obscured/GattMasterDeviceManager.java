/*
 * Drives a lock's GATT connection through a small state machine until the lock's protocol version
 * is known, then hands control to a ProtocolHandler for that version. Broadcast intents registered
 * by MasterDeviceManager.connect arrive in handleIntent, which updates connectionFlags and fires
 * events on stateContext. The machine moves from IDLE to CONNECTED_WITH_SERVICES,
 * READ_PROTOCOL_INFO and HANDLE_PROTOCOL_VERSION. A disconnect event from any of those three
 * states returns it to IDLE and reports the failure through fail. handleIntent writes the version
 * string, and the HANDLE_PROTOCOL_VERSION handler reads it.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.BleConstants;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.List;

public class GattMasterDeviceManager extends MasterDeviceManager {

    private AppLogger log = LoggerFactory.getLogger(GattMasterDeviceManager.class);
    public GattMasterDeviceManager(Context context, JustinBleService bleService,
                                   ScannedPeripheral peripheral) {
        super(context, bleService, peripheral);
    }

    @Override
    protected void handleIntent(Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        log.debug( "Action: " + action + " State: " + stateContext.getState());

        switch (action) {
            case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
                // Removes every pending message on the shared handler, including the connection
                // timeout posted by connect.
                handler.removeCallbacksAndMessages(null);
                connectionFlags.setConnected(true);
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionFlags.setConnected(false);

                // A drop while still in IDLE fires no event, since the machine defines disconnect
                // only from the later states. Otherwise it is recorded as error 406, which the
                // disconnect handler may treat as retryable.
                if (stateContext.getState() != ConnectionStates.ConnectionState.IDLE) {
                    log.debug( "ACTION_GATT_DISCONNECTED received");

                    stateContext.error = new JustinException(406);

                    stateContext.fire(ConnectionStates.ConnectionEvent.disconnect);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Service discovery advances the flow only if connect has started it and the link
                // is up; stray discoveries are logged and ignored.
                if (connectionFlags.isRunning() && connectionFlags.isConnected()) {
                    log.debug( "Triggering connectedWithServices when: "
                        + stateContext.getState().name());

                    stateContext.fire(ConnectionStates.ConnectionEvent.connectedWithServices);
                } else {
                    log.warn(String.format("Triggered connectedWithServices when running: %s and connected: %s",
                        connectionFlags.isRunning(), connectionFlags.isConnected()));
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
                String data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");

                log.debug("Received data: " + data + " " + this.getClass().getName());

                // The protocol-info reply is expected as six hex characters: a two-character type,
                // then two bytes. For example "010200" gives type "01" and payload "0200", which
                // is decoded, passed to ProtocolUtils.processResponse and stored back as a hex
                // string in protocolVersion before receivedProtocolInfo fires. A six-character
                // reply of another type fires nothing, and any other length fires
                // unexpectedResponse.
                if (stateContext.getState() == ConnectionStates.ConnectionState.READ_PROTOCOL_INFO) {
                    if (data.length() == 6) {
                        String type = data.substring(0, 2);
                        String datosAEnviar = data.substring(2);
                        if (type.compareTo("01") == 0) {
                            byte[] result = HexCodec.decode(datosAEnviar);
                            ProtocolUtils.processResponse(result);

                            stateContext.protocolVersion = HexUtil.toHexString(result);
                            log.debug("trigger receivedProtocolInfo");

                            stateContext.fire(ConnectionStates.ConnectionEvent.receivedProtocolInfo);
                        }
                    } else {
                        stateContext.fire(ConnectionStates.ConnectionEvent.unexpectedResponse);
                    }
                } else {
                    log.debug("New data and not in READ_PROTOCOL_INFO");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void configureStateMachine() {
        // The machine is built once per manager and reused by later connect calls.
        if (stateMachine != null) {
            return;
        }

        // Each of the three non-idle states has a disconnect transition back to IDLE, so a failure
        // at any step ends in the disconnect handler.
        stateMachine =
                FlowBuilder.create(ConnectionStates.ConnectionState.IDLE)
                        .withTransitions(FlowBuilder.create(ConnectionStates.ConnectionEvent.connectedWithServices)
                                .to(ConnectionStates.ConnectionState.CONNECTED_WITH_SERVICES)
                                .withTransitions(
                                        FlowBuilder.create(ConnectionStates.ConnectionEvent.readProtocolInfo)
                                                .to(ConnectionStates.ConnectionState.READ_PROTOCOL_INFO)
                                                .withTransitions(
                                                        FlowBuilder.create(ConnectionStates.ConnectionEvent.receivedProtocolInfo)
                                                                .to(ConnectionStates.ConnectionState.HANDLE_PROTOCOL_VERSION)
                                                                .withTransitions(
                                                                        FlowBuilder.create(ConnectionStates.ConnectionEvent.disconnect)
                                                                                .to(ConnectionStates.ConnectionState.IDLE)
                                                                ),
                                                        FlowBuilder.create(ConnectionStates.ConnectionEvent.disconnect)
                                                                .to(ConnectionStates.ConnectionState.IDLE)
                                                ),
                                        FlowBuilder.create(ConnectionStates.ConnectionEvent.disconnect)
                                                .to(ConnectionStates.ConnectionState.IDLE)
                                )

                        )
                        .withDefaultHandler(new DefaultStateHandler());
    }

    @Override
    protected void registerStateHandlers() {
        stateMachine.onState(ConnectionStates.ConnectionState.IDLE, new StateCallback<StateContext>() {
            @Override
            public void invoke(StateContext stateContext) {

            }
        }).onEvent(ConnectionStates.ConnectionEvent.disconnect, new StateCallback<DisconnectContext>() {
            @Override
            public void invoke(DisconnectContext disconnectContext) {
                // Only 409, and 406 when the current protocol handler allows it, are reported as
                // retryable. A disconnect with no recorded error is reported as 400 with no retry,
                // and in both cases fail closes GATT.
                if (stateContext.error != null) {
                    int errorCode = stateContext.error.getErrorCode();
                    boolean canRetry = (errorCode == 409)
                            || ((errorCode == 406)
                            && (protocolHandler != null
                            && protocolHandler.canRetry()));

                    fail(stateContext.error, true, canRetry);
                } else {
                    fail(new JustinException(400), true);
                }
            }
        }) .onStateEnter(ConnectionStates.ConnectionState.CONNECTING, new StateCallback<StateContext>() {
            @Override
            public void invoke(StateContext stateContext) {

            }
        })
                .onState(ConnectionStates.ConnectionState.CONNECTED_WITH_SERVICES, new StateCallback<StateContext>() {
                    @Override
                    public void invoke(StateContext stateContext) throws Exception {
                        log.debug( "CONNECTED AND GOT SERVICES");
                        stateContext.fireEvent(ConnectionStates.ConnectionEvent.readProtocolInfo);
                    }
                })
                .onState(ConnectionStates.ConnectionState.READ_PROTOCOL_INFO, new StateCallback<StateContext>() {
                    @Override
                    public void invoke(StateContext stateContext) {
                        log.debug("READ_PROTOCOL_INFO");
                        // The lock must expose exactly one GATT service. An absent list or any
                        // other count records error 409 and disconnects, which the disconnect
                        // handler reports as retryable.
                        Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                        if (gattServices.isPresent() && gattServices.get().size() == 1) {
                            BluetoothGattService gattService = gattServices.get().get(0);
                            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BleConstants.READ_CHARACTERISTIC_UUID);
                            // A read that cannot be started disconnects without recording an error
                            // here. A started read completes later as an ACTION_DATA_AVAILABLE
                            // broadcast handled in handleIntent.
                            if (!bleService.readCharacteristic(characteristic)) {
                                stateContext.fire(ConnectionStates.ConnectionEvent.disconnect);
                            } else {
                                log.debug("VERSION INFO SUCCESSFULLY READ");
                            }
                        } else {
                            log.debug("NO_SERVICES_FOUND_ERROR");
                            stateContext.error = new JustinException(409);
                            stateContext.fire(ConnectionStates.ConnectionEvent.disconnect);
                        }
                    }
                })
                .onState(ConnectionStates.ConnectionState.HANDLE_PROTOCOL_VERSION, new StateCallback<StateContext>() {
                    @Override
                    public void invoke(StateContext stateContext) {
                        log.debug("HANDLE_PROTOCOL_VERSION");
                        boolean error;

                        // The callback parameter shadows the field, so the version written by
                        // handleIntent is read through the enclosing instance.
                        log.debug("lock version: " + GattMasterDeviceManager.this.stateContext.protocolVersion);

                        if (TextUtils.isEmpty(GattMasterDeviceManager.this.stateContext.protocolVersion) || !ProtocolVersions. isSupported(
                            GattMasterDeviceManager.this.stateContext.protocolVersion)) {
                                log.debug("Error managing received version");
                                error = true;
                        } else {
                            error = false;
                        }

                        // The receiver is dropped before branching, so from here on this manager
                        // handles no broadcasts. The protocol handler reports through
                        // internalCallback and connectionFlags instead.
                        unregisterReceiver();

                        // An empty or unsupported version is reported as error 412, which the
                        // disconnect handler does not treat as retryable.
                        if (error) {
                            stateContext.error = new JustinException(412);
                            log.warn(stateContext.error.getMessage());
                            stateContext.fire(ConnectionStates.ConnectionEvent.disconnect);
                        } else {
                            protocolHandler = ProtocolVersions.create(GattMasterDeviceManager.this.stateContext.protocolVersion, context, bleService, internalCallback, connectionFlags);
                            // create returns null for a version string it does not match exactly,
                            // and the flow then ends through the disconnect handler.
                            if (protocolHandler == null) {
                                stateContext.fire(ConnectionStates.ConnectionEvent.disconnect);
                                return;
                            }

                            protocolHandler.startProtocol(mobileKey);
                        }
                    }
                });
    }
}
