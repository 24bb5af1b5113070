/*
 * Static helpers with shared state in two fields: init stores the application context, and
 * getIceClient lazily builds one IceClient from it on first use. All web calls (get, the post
 * overloads, makeCallXML, sendMultiPartPost) forward to that one client, so init has to run first
 * or the client is built with whatever appContext holds, null before init.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

/**
 * Static helpers: the shared {@link IceClient}, device kind, strings and the web calls.
 */
public final class Utility {
    private static Context appContext;
    private static IceClient iceClient;

    private Utility() {
    }

    /**
     * Called by the Application, so the client can be built with the application context.
     */
    public static void init(Context context) {
        // The application context is kept so this static field does not hold an Activity for the
        // life of the process.
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads calling at once still build only one client.
     */
    public static synchronized IceClient getIceClient() {
        if (iceClient == null) {
            iceClient = new IceClient(appContext);
        }
        return iceClient;
    }

    /**
     * A tablet is a device whose smallest width is 600dp or more.
     */
    public static boolean isTabletDevice(Context context) {
        // smallestScreenWidthDp does not change with rotation: a device 412dp wide in portrait is
        // not a tablet even if its landscape width is above 600dp.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isStringNullOrEmpty(String value) {
        // Trimming makes "   " count as empty too.
        return value == null || value.trim().isEmpty();
    }

    public static float getViewportWidth(Context context) {
        // The width is in physical pixels for the current orientation, returned as a float.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean doesPackageExistOnDevice(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public static ServiceResponse get(String url) {
        return getIceClient().get(url);
    }

    public static ServiceResponse post(String url, String body) {
        return getIceClient().post(url, body);
    }

    public static ServiceResponse post(String url, String body, boolean trustAllHosts) {
        // Uses the JSON media type from IceClient's companion.
        return getIceClient().post(url, body, IceClient.Companion.getJSON(), trustAllHosts);
    }

    public static ServiceResponse post(String url, String body, String contentType, boolean trustAllHosts) {
        // OkHttp's MediaType.get throws IllegalArgumentException on a malformed content type
        // string.
        return getIceClient().post(url, body, MediaType.get(contentType), trustAllHosts);
    }

    public static ServiceXmlResponse makeCallXML(String url, String xml) {
        return getIceClient().makeCallXML(url, xml);
    }

    public static ServiceResponse sendMultiPartPost(String url, MultipartBody body) {
        return getIceClient().sendMultiPartPost(url, body);
    }
}
