package com.oblevex.justinmobile.obscured;

import android.util.Log;

/** Logger of one class, writing to the Android log under the class's simple name. */
public class AppLogger {
    private final String tag;

    /**
     * Package-private, so instances are created only within this package.
     */
    AppLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
