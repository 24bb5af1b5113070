package com.tornelia.icedroidplus.core.global.messaging;

import android.content.Context;
import android.os.AsyncTask;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.UUID;

/**
 * Push messaging: gets the device's messaging token and registers it with the property's server.
 * Stand-in for the push service, which cannot run here: the token is made on the device and kept.
 */
public final class CloudMessagingHelper {
    /**
     * IceCache key of the token: once stored, every later call returns the same value until the
     * app's preferences are cleared.
     */
    private static final String TOKEN_KEY = "cloudMessagingToken";

    public interface OnTokenListener {
        void onToken(Context context, String token);
    }

    private CloudMessagingHelper() {
    }

    /**
     * The first call makes a random UUID and stores it. Later calls return that stored value.
     */
    public static String getCloudMessagingToken(Context context) {
        String token = IceCache.get(context, TOKEN_KEY, (String) null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            IceCache.put(context, TOKEN_KEY, token);
        }
        return token;
    }

    /**
     * The listener is called at once, on the caller's thread.
     */
    public static void initCloudMessaging(Context context, OnTokenListener listener) {
        listener.onToken(context, getCloudMessagingToken(context));
    }

    /**
     * Registers the token once the server's address is known; before the settings load it waits
     * for the next call.
     */
    public static void registerWithIcs(Context context, String token) {
        // Read into a local, so the background task posts to the address seen at this call.
        String icsUrl = GlobalSettings.getInstance().icsUrl;
        if (Utility.isStringNullOrEmpty(icsUrl)) {
            return;
        }
        String body = new JSONBuilder()
            .addField("device", GlobalSettings.getInstance().deviceId)
            .addField("token", token)
            .toString();
        // The post runs on a pool thread, never on the caller's. A failure is only logged, and
        // only while logging is on. Nothing retries here.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // The path is appended as is, so icsUrl must end with "/".
            if (!Utility.post(icsUrl + "IceService.asmx/RegisterDevice", body).success()) {
                IceLogger.w("CloudMessaging", "Token not registered");
            }
        });
    }
}
