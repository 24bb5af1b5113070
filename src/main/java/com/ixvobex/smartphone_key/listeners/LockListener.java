/*
 * Receives an opening attempt's events: the lock found, then its success or failure.
 */
package com.ixvobex.smartphone_key.listeners;

import com.ixvobex.smartphone_key.OpenResult;

public interface LockListener {
    void onDeviceFound();

    void onFailure(OpenResult result);

    void onLockOpened(OpenResult result);
}
