/*
 * Registers a listener for the activity lifecycle callbacks of the whole application.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Application;

public final class LifecycleRegistrar {
    private LifecycleRegistrar() {
    }

    public static void register(Application application, ActivityLifecycleListener listener) {
        application.registerActivityLifecycleCallbacks(listener);
    }
}
