/*
 * Drives one 0100 session through broadcasts from JustinBleService. startProtocol registers a
 * receiver and enables notifications. The descriptor-written broadcast triggers onSubscribed, data
 * broadcasts are hex-decoded into onFrame, and a disconnect ends the session. Each end in onFrame
 * or finish sets finished and unregisters the receiver, so later broadcasts are ignored. keySent
 * decides canRetry, and the shared ConnectionFlags is told of a disconnect. onSubscribed, onFrame
 * and write are package-visible so the 0200 handler can replace the exchange and keep this
 * plumbing.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.oblevex.justinmobile.sdk.BleConstants;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.Arrays;
import java.util.List;

/**
 * Protocol 0100. Frames are one type byte plus payload: the phone writes them to B6E60003, the lock
 * notifies them on B6E60002. Once subscribed the phone sends KEY (mode, key bytes); the lock answers
 * RESULT (status, data): a status under 0x80 is an opening (its result code), else the key was
 * refused (408). A disconnect before the key went out may be retried (406).
 */
public class ProtocolVersion0100Handler implements ProtocolHandler {
    /**
     * KEY and RESULT have the same byte value; onFrame only sees frames notified by the lock, so a
     * type byte there is read as RESULT.
     */
    static final byte FRAME_KEY = 0x02;
    static final byte FRAME_RESULT = 0x02;
    static final byte FRAME_APDU = 0x03;

    private final AppLogger log = LoggerFactory.getLogger(getClass());
    final Context context;
    final JustinBleService bleService;
    private final ConnectionCallback callback;
    private final ConnectionFlags connectionFlags;
    MobileKey mobileKey;
    private BroadcastReceiver receiver;
    /**
     * Set just before the key frame is written, so canRetry is false even when that write fails.
     */
    private boolean keySent;
    /**
     * Once true, handleIntent drops every broadcast, so a session reports to the callback at most
     * once through its receiver.
     */
    private boolean finished;

    public ProtocolVersion0100Handler(Context context, JustinBleService bleService, ConnectionCallback callback,
            ConnectionFlags connectionFlags) {
        this.context = context;
        this.bleService = bleService;
        this.callback = callback;
        this.connectionFlags = connectionFlags;
    }

    @Override
    public boolean canRetry() {
        return !keySent;
    }

    @Override
    public void startProtocol(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // The flag argument of registerReceiver exists from API 33. NOT_EXPORTED keeps broadcasts
        // from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, ProtocolVersions.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, ProtocolVersions.createIntentFilter());
        }
        // If notifications cannot be enabled, the session fails with 409 and may be retried;
        // finish also unregisters the receiver registered just above.
        if (!bleService.enableNotifications(characteristic(BleConstants.READ_CHARACTERISTIC_UUID))) {
            finish(new JustinException(409), true);
        }
    }

    @Override
    public void cancel() {
        // Cancelling reports nothing to the callback. It only silences and unregisters the
        // receiver.
        finished = true;
        unregister();
    }

    private void handleIntent(Intent intent) {
        if (finished) {
            return;
        }
        // String.valueOf turns a null action into "null", which falls to default and avoids a
        // NullPointerException in the string switch.
        switch (String.valueOf(intent.getAction())) {
            case JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR:
                onSubscribed();
                break;
            case JustinBleService.ACTION_DATA_AVAILABLE:
                // A missing extra becomes "null", which is not hex, so HexCodec throws and the
                // session ends with 407.
                String data = intent.getStringExtra(JustinBleService.EXTRA_DATA);
                try {
                    onFrame(HexCodec.decode(String.valueOf(data)));
                } catch (ProtocolException e) {
                    log.warn("Bad frame " + data + ": " + e.getMessage());
                    // Any bad frame, whether unreadable hex or an unexpected type, ends the
                    // session with 407, and no retry is offered.
                    finish(new JustinException(407), false);
                }
                break;
            case JustinBleService.ACTION_GATT_DISCONNECTED:
                connectionFlags.setConnected(false);
                // Retry is offered only while the key has not gone out.
                finish(new JustinException(406), canRetry());
                break;
            default:
                break;
        }
    }

    /** The lock's frames reach us now: send the key. */
    void onSubscribed() {
        byte[] key = mobileKey.getKeyBytes();
        // Layout is type, mode, then key. A 3-byte key with mode 1 gives {02, 01, k0, k1, k2}, 5
        // bytes. The cast keeps only the low 8 bits of the mode.
        byte[] frame = new byte[key.length + 2];
        frame[0] = FRAME_KEY;
        frame[1] = (byte) mobileKey.getOpeningMode();
        System.arraycopy(key, 0, frame, 2, key.length);
        keySent = true;
        write(frame);
    }

    void onFrame(byte[] frame) {
        if (frame.length >= 2 && frame[0] == FRAME_RESULT) {
            // Masked to 0..255 so that statuses of 0x80 and above compare as large rather than
            // negative.
            int status = frame[1] & 0xff;
            log.debug("Lock result status " + status);
            // Example: status 0x05 reports result code 5 with the array {05, data...}, which
            // starts at the status byte. Status 0x80 or 0x9A ends with 408.
            if (status < 0x80) {
                // Marked finished and unregistered before the callback, so broadcasts that arrive
                // after the success are ignored.
                finished = true;
                unregister();
                callback.onOpened(new OpeningResult(status, Arrays.copyOfRange(frame, 1, frame.length)));
            } else {
                finish(new JustinException(408), false);
            }
        } else {
            // Also thrown for frames shorter than 2 bytes. handleIntent catches it and maps it to
            // 407.
            throw new ProtocolException("Unexpected frame type");
        }
    }

    void write(byte[] frame) {
        // A failed write ends with 400. For the key frame this is never retryable, because keySent
        // is already set.
        if (!bleService.writeCharacteristic(characteristic(BleConstants.WRITE_CHARACTERISTIC_UUID), frame)) {
            finish(new JustinException(400), canRetry());
        }
    }

    private BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        List<BluetoothGattService> services = bleService.getSupportedGattServices();
        // Characteristics are looked up in the first supported service only.
        return services == null || services.isEmpty() ? null : services.get(0).getCharacteristic(uuid);
    }

    /**
     * finished is set before the callback, so broadcasts that come later are ignored.
     */
    private void finish(JustinException error, boolean retry) {
        finished = true;
        unregister();
        callback.onError(error, retry);
    }

    private void unregister() {
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Together with nulling the field, this makes repeated calls harmless.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
    }
}
