package com.tornelia.icedroidplus.core.global.utility;

import android.util.Log;

/**
 * Logging facade: debug and warning lines are written only while {@link #isLoggingEnabled} is
 * set; errors are always written.
 */
public final class IceLogger {
    /**
     * Off until set from outside.
     */
    public static boolean isLoggingEnabled;

    private IceLogger() {
    }

    public static void d(String tag, String message) {
        if (isLoggingEnabled) {
            // String.valueOf writes a null message as "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        w(tag, message, null);
    }

    public static void w(String tag, String message, Throwable t) {
        if (isLoggingEnabled) {
            Log.w(tag, String.valueOf(message), t);
        }
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }

    public static void e(String tag, String message, Throwable t) {
        // Written whatever isLoggingEnabled says.
        Log.e(tag, String.valueOf(message), t);
    }
}
