package com.telmerex.mobile.sdk.internal.deviceinfo;

import android.os.Build;
import com.telmerex.mobile.sdk.b.device.DeviceInfo;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.internal.SdkController;

/** Reads the device information the backend keeps, and tracks what was sent and confirmed. */
public class DeviceInfoManager {
    private final SdkController controller;
    /**
     * While null, loadCached reads the stored values.
     */
    private DeviceInfo cached;
    /**
     * Set by store, reset by update with confirmed values and by clear.
     */
    private DeviceInfo pending;

    public DeviceInfoManager(SdkController controller) {
        this.controller = controller;
    }

    /** The device as it is now. */
    public DeviceInfo load() throws DeviceInfoException {
        try {
            // A missing push config or token is replaced here, whereas loadCached passes them on
            // as returned.
            PushTokenType type = controller.getPushConfig();
            String token = controller.getPushToken();
            // Build fields describe the running device: manufacturer, model and OS release.
            return new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, controller.getSdkVersion(),
                    type != null ? type : PushTokenType.UNKNOWN, token != null ? token : "", controller.getStoredInterfaces());
        } catch (RegistryException e) {
            // Keeps the registry's error; the registry exception becomes the cause.
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /** The device as the backend last confirmed it (stored after each confirmed send). */
    public synchronized DeviceInfo loadCached() throws DeviceInfoException {
        // Served from memory without touching storage.
        if (cached != null) {
            return cached;
        }
        try {
            // The result is not kept in cached, so each call reads storage again while cached is
            // null.
            return new DeviceInfo(controller.getStoredSerial(), controller.getStoredModel(), controller.getStoredOs(),
                    controller.getStoredSdkVersion(), controller.getPushConfig(), controller.getPushToken(), controller.getStoredInterfaces());
        } catch (RegistryException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /** What was last handed to the backend and awaits its confirmation. */
    public synchronized DeviceInfo getPending() throws DeviceInfoException {
        // Null when nothing was stored since the last update or clear.
        return pending;
    }

    /**
     * null: sends what changed on the device since the last confirmed state (if registered);
     * else records the given, confirmed, values as the cached state.
     */
    public void update(DeviceInfo confirmed) throws DeviceInfoException {
        try {
            if (confirmed == null) {
                // An unregistered device sends nothing and the call returns quietly.
                if (controller.isRegistered()) {
                    controller.updateDeviceInfo();
                }
                return;
            }
            // Only the fields are guarded; the controller call above runs without holding this
            // lock.
            synchronized (this) {
                // Dropping both makes the next loadCached read the stored, confirmed values.
                cached = null;
                pending = null;
            }
        } catch (RegistryException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /**
     * Replaces any earlier pending value; only the latest is kept.
     */
    public synchronized void store(DeviceInfo device) {
        pending = device;
    }

    /**
     * Drops the in-memory values only; storage is not touched here.
     */
    public synchronized void clear() {
        cached = null;
        pending = null;
    }
}
