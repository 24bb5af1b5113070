/*
 * Implements Retrofit's Endpoint with a URL fixed when the object is built. The host doubles as
 * the endpoint name, and the service path is kept for getPath.
 */
package com.allatro.restapi.v1;

import android.net.Uri;

import retrofit.Endpoint;

/**
 * A fixed endpoint: a base URL with an optional service path appended, e.g.
 * "https://host.example" and "/v1" give "https://host.example/v1".
 */
public class StaticEndpoint implements Endpoint {
    private final String path;
    private final String url;
    private final String name;

    public StaticEndpoint(String baseUrl, String servicePath) {
        Uri uri = appendServicePath(baseUrl, servicePath);
        // Stored as given, without the slash normalising that appendServicePath does.
        this.path = servicePath;
        this.url = uri.toString();
        // The host part of the joined URL becomes the endpoint name.
        this.name = uri.getHost();
    }

    /**
     * Joins with exactly one slash when the URL has at most one trailing slash: "base/" with "v1"
     * and "base" with "/v1" both give "base/v1". A null or empty path returns the URL unchanged.
     */
    public static Uri appendServicePath(String url, String servicePath) {
        if (servicePath == null || servicePath.isEmpty()) return Uri.parse(url);
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return Uri.parse(base + (servicePath.startsWith("/") ? servicePath : "/" + servicePath));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getName() {
        return name;
    }
}
