/*
 * Offers twelve opening calls that vary in three ways. startLockOpening reports the lock's result
 * code, while startOpening reports the lock's whole answer. The Discover callback types also get
 * onPeripheralFound. Each form exists with and without LockOpeningParams, and the key is passed
 * either directly or through IJustinBleMobileKeyRetriever.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Opens the nearest lock over BLE with a mobile key; results arrive on the main thread.
 */
public interface JustinBleFacade {
    void startLockOpening(MobileKey key, IJustinBleResultCallback callback);

    void startOpening(MobileKey key, IJustinBleResultCallbacks callbacks);

    void startLockOpening(MobileKey key, IJustinBleResultCallback callback, LockOpeningParams params);

    void startOpening(MobileKey key, IJustinBleResultCallbacks callbacks, LockOpeningParams params);

    void startLockOpening(MobileKey key, IJustinBleResultAndDiscoverCallback callback);

    void startOpening(MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks);

    void startLockOpening(MobileKey key, IJustinBleResultAndDiscoverCallback callback, LockOpeningParams params);

    void startOpening(MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks, LockOpeningParams params);

    /**
     * The retriever forms exist only with the Discover callback types; the plain callback types
     * have no retriever overload.
     */
    void startLockOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallback callback);

    void startOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallbacks callbacks);

    void startLockOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallback callback,
            LockOpeningParams params);

    void startOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallbacks callbacks,
            LockOpeningParams params);
}
