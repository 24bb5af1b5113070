package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Result of one connection flow. Device managers report onOpened/onError, which hand on to
 * onSuccess/onFailure, the pair the opener listens to.
 */
public abstract class ConnectionCallback {
    /**
     * Overriding onOpened or onError bypasses onSuccess/onFailure. Override the latter pair to see
     * both paths.
     */
    public void onOpened(OpeningResult result) {
        onSuccess(result);
    }

    public void onError(JustinException error, boolean canRetry) {
        onFailure(error, canRetry);
    }

    public void onSuccess(OpeningResult result) {
    }

    public void onFailure(JustinException error, boolean shouldRetry) {
    }
}
