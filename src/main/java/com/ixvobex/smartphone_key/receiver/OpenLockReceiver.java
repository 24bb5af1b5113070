/*
 * Turns lock progress and results sent as local broadcasts into LockListener callbacks, and
 * reports outcomes to the server through ApiClient. Senders build intents with createIntent
 * (progress, action name only) or createResultIntent (action plus battery and room data). The
 * receiver is registered through createFilter, so all three share one action string. Each receiver
 * is tied to one key, and that key's reservation id and creation date go with every server report.
 */
package com.ixvobex.smartphone_key.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.BatteryStatus;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.ApiClient;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;

public final class OpenLockReceiver extends BroadcastReceiver {
    private static final String TAG = OpenLockReceiver.class.getName();
    private static final String ACTION = "com.mitrako.hafelekeysdk.receiver.OpenLockReceiver";
    private static final String BATTERY_LEVEL_EXTRA = "battery_level_key";
    private static final String BATTERY_STATUS_EXTRA = "battery_status_key";
    private static final String ACTION_EXTRA = "lock_action";
    private static final String ROOM_NUMBER_EXTRA = "room_number_key";

    private IxvobexKey key;
    private LockListener listener;

    public OpenLockReceiver(IxvobexKey key, LockListener listener) {
        this.key = key;
        this.listener = listener;
    }

    /**
     * Carries only the result name, so onReceive sees battery level 0, an unknown battery status
     * and a null room number.
     */
    public static Intent createIntent(LockResult action) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(ACTION_EXTRA, action.name());
        return intent;
    }

    public static Intent createResultIntent(LockResult action, int batteryLevel, BatteryStatus batteryStatus, String roomNumber) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(ACTION_EXTRA, action.name());
        intent.putExtra(BATTERY_LEVEL_EXTRA, batteryLevel);
        // batteryStatus must be non-null; its enum name is stored here and parsed back with
        // BatteryStatus.valueOf in onReceive.
        intent.putExtra(BATTERY_STATUS_EXTRA, batteryStatus.name());
        intent.putExtra(ROOM_NUMBER_EXTRA, roomNumber);
        return intent;
    }

    public static IntentFilter createFilter() {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast");
        String action = intent.getStringExtra(ACTION_EXTRA);
        String roomNumber = intent.getStringExtra(ROOM_NUMBER_EXTRA);
        int batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, 0);
        String batteryStatusString = intent.getStringExtra(BATTERY_STATUS_EXTRA);

        // A missing or empty status falls back to BATTERY_UNKNOWN; a status that is present must
        // be an exact BatteryStatus constant name, or valueOf throws.
        BatteryStatus batteryStatus = BatteryStatus.BATTERY_UNKNOWN;
        if (!TextUtils.isEmpty(batteryStatusString)) {
            batteryStatus = BatteryStatus.valueOf(batteryStatusString);
        }

        // The action extra must be present and must match a LockResult name, since valueOf throws
        // on null or on an unknown name.
        LockResult result = LockResult.valueOf(action);
        Log.d(TAG, "Received action: " + result);
        switch (result) {
            case DOORS_OPEN_SUCCESS:
                ApiClient.getInstance().sendOpenResult(key.getReservationId(), key.getCreationDate(), true, roomNumber, result.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onLockOpened(new OpenResult(LockResult.DOORS_OPEN_SUCCESS, batteryLevel, batteryStatus, roomNumber));
                break;
            // Progress event: the listener is told, but nothing is sent to the server.
            case DEVICE_FOUND:
                listener.onDeviceFound();
                break;
            // Every other result counts as a failure: it is reported with success false and the
            // result's own code, then passed to onFailure.
            default:
                ApiClient.getInstance().sendOpenResult(key.getReservationId(), key.getCreationDate(), false, roomNumber, result.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onFailure(new OpenResult(result, batteryLevel, batteryStatus, roomNumber));
                break;
        }
    }
}
