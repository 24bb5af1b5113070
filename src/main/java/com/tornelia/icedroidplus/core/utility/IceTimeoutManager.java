package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

/**
 * In-room inactivity timers: the window dims after a while, and the app returns to its start
 * screen after a longer while. User activity sets the dim level back and restarts them.
 */
public class IceTimeoutManager {
    private static final IceTimeoutManager INSTANCE = new IceTimeoutManager();
    /**
     * Two minutes is 120,000 ms and ten minutes 600,000 ms; both products fit in an int before
     * widening to long.
     */
    private static final long DIM_TIMEOUT_MS = 2 * 60 * 1000;
    private static final long SESSION_TIMEOUT_MS = 10 * 60 * 1000;
    /** Screen brightness by dim level: 0 dark, 1 dim, 2 the system's own. */
    private static final float[] BRIGHTNESS = {0.05f, 0.3f, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE};

    /**
     * Runnables run on the main thread, where window attributes may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable sessionTimeout;
    private Runnable windowTimeout;

    public static IceTimeoutManager getInstance() {
        return INSTANCE;
    }

    public void setDimLevel(Context context, Window window, int level) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Out-of-range levels are clamped: -1 gives 0 (dark), 5 gives 2 (system brightness).
        params.screenBrightness = BRIGHTNESS[Math.max(0, Math.min(level, BRIGHTNESS.length - 1))];
        window.setAttributes(params);
    }

    /**
     * On in-room devices, the app restarts from its launcher after the session timeout.
     */
    public void startTimer(Context context) {
        // Cancels any pending restart even when the device is not in-room.
        handler.removeCallbacks(sessionTimeout);
        if (!GlobalSettings.getInstance().isInRoomDevice) {
            return;
        }
        // The application context keeps no Activity alive for the ten minutes.
        Context app = context.getApplicationContext();
        sessionTimeout = () -> {
            Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (start != null) {
                // NEW_TASK is needed outside an Activity context; CLEAR_TASK drops the back stack
                // so the app starts over.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(start);
            }
        };
        handler.postDelayed(sessionTimeout, SESSION_TIMEOUT_MS);
    }

    public void startWindowTimer(Context context, Window window) {
        handler.removeCallbacks(windowTimeout);
        // Only one window timer exists, so starting it for another window cancels the earlier one.
        windowTimeout = () -> {
            // A finishing Activity is not dimmed; other contexts always are.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                setDimLevel(context, window, 1);
            }
        };
        handler.postDelayed(windowTimeout, DIM_TIMEOUT_MS);
    }

    public void cancelTimer(Context context) {
        handler.removeCallbacks(sessionTimeout);
        handler.removeCallbacks(windowTimeout);
    }
}
