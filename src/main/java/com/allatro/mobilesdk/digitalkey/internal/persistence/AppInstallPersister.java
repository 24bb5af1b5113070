package com.allatro.mobilesdk.digitalkey.internal.persistence;

import com.allatro.mobilesdk.digitalkey.internal.api.models.SdkInternalAppInstall;

/**
 * Keeps the backend app install between runs.
 */
public interface AppInstallPersister {
    SdkInternalAppInstall getAppInstall();

    /**
     * Overwrites the single persisted app install read back by getAppInstall.
     */
    void setAppInstall(SdkInternalAppInstall appInstall);
}
