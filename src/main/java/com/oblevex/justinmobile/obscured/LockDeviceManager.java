package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** One connection flow to a scanned lock. */
public interface LockDeviceManager {
    /**
     * Results arrive through the callback's onOpened or onError.
     */
    void connect(MobileKey mobileKey, int flowVersion, ConnectionCallback callback);

    void setScannedPeripheral(ScannedPeripheral peripheral);

    void cancel();
}
