package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.obscured.BleLockOpener;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The SDK's lock opener: create one with a context (404 without the Bluetooth permissions) and
 * call one of the JustinBleFacade methods.
 */
public class JustinBleOpener extends BleLockOpener {
    /**
     * Only a constructor. All the opening logic is inherited from BleLockOpener.
     */
    public JustinBleOpener(Context context) throws JustinException {
        super(context);
    }
}
