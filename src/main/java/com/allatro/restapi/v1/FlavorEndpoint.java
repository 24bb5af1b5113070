/*
 * Resolves the REST base URL from the first row of a content provider and falls back to another
 * Endpoint when the provider returns no rows. The value is read lazily, once and under a lock, on
 * the first getUrl or getName call, then kept for the life of the object. A content observer
 * registered at construction kills the whole process when the provider's data changes, so a
 * changed URL is picked up only by a new process.
 */
package com.allatro.restapi.v1;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import retrofit.Endpoint;

public class FlavorEndpoint implements Endpoint {

    private final Uri providerUri;
    private final String[] providerColumns;
    private final String columnUri;
    private final ContentResolver contentResolver;
    private final Endpoint fallback;

    private String name;
    private String url;

    public FlavorEndpoint(Context context, Uri providerUri, String[] providerColumns, String columnUri, Endpoint fallback) {
        this.fallback = fallback;
        this.providerUri = providerUri;
        this.providerColumns = providerColumns;
        this.columnUri = columnUri;
        contentResolver = context.getContentResolver();

        // If provider data are changed, kill our process
        contentResolver.registerContentObserver(providerUri, false, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log.w("Allatro", "Endpoint is changed. Time for suicide.");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Being synchronized and checking url for null means concurrent first callers query the
     * provider only once.
     */
    private synchronized void init() {
        if (url == null) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(providerUri, providerColumns, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String servicePath = null;
                    // Only a StaticEndpoint fallback contributes its service path; with any other
                    // fallback the provider URL is used without one.
                    if (fallback instanceof StaticEndpoint) {
                        servicePath = ((StaticEndpoint) fallback).getPath();
                    }

                    // getColumnIndexOrThrow throws if columnUri is not among the returned columns.
                    Uri u = StaticEndpoint.appendServicePath(cursor.getString(cursor.getColumnIndexOrThrow(columnUri)), servicePath);
                    url = u.toString();
                    // name is the host part of the resolved URL rather than a separate label.
                    name = u.getHost();
                } else {
                    // Fallback
                    url = fallback.getUrl();
                    name = fallback.getName();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public String getUrl() {
        init();
        return url;
    }

    @Override
    public String getName() {
        init();
        return name;
    }
}
