/*
 * Reloads the remote settings once an hour while the service runs. Each start command resets an
 * hourly timer on the main looper. When it fires, the runnable reads the settings URL from
 * IceCache, falling back to the app's resource, hands the fetch and parse to a background thread,
 * and posts itself again. Destroying the service cancels the timer and interrupts a running fetch.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps an in-room device's settings current: reloads the remote settings every hour.
 */
public class IceUpdateService extends Service {
    private static final long UPDATE_INTERVAL_MS = 60 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the fetches one after another, away from the main thread, where Android
     * forbids network access.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable update = this::update;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending runnable first stops repeated start commands from stacking several
        // timers. The first reload comes a full hour after the start, not at once.
        handler.removeCallbacks(update);
        handler.postDelayed(update, UPDATE_INTERVAL_MS);
        return START_STICKY;
    }

    private void update() {
        String url = IceCache.get(this, "remoteSettingsURL", getString(R.string.remote_settings_url));
        executor.execute(() -> {
            ServiceResponse response = Utility.get(url);
            try {
                if (response.success()) {
                    GlobalSettings.getInstance().parsePropertyJson(response.mResponse);
                }
            } catch (Exception e) {
                IceLogger.e("IceUpdateService", "Settings not updated", e);
            }
        });
        // The next run is posted here, not after the fetch, so the hourly rhythm holds whether the
        // fetch succeeds, fails or is still running.
        handler.postDelayed(update, UPDATE_INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(update);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
