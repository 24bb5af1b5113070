/*
 * Static typed get/put wrappers over one private SharedPreferences file, looked up through the
 * given context on every call. A key must be read with the same type it was put with, or
 * SharedPreferences throws ClassCastException. Puts use apply(), which returns at once and writes
 * to disk later, while reads in this process see the new value immediately.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store, kept in its own SharedPreferences file.
 */
public final class IceCache {
    private static final String PREFS = "IceCache";

    private IceCache() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static long get(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static int get(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * With a null default, as getCloudMessagingToken passes, an absent key returns null; the cast
     * there selects this overload.
     */
    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * SharedPreferences treats putString with a null value as removing the key.
     */
    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
