/*
 * Configures and hands out Retrofit REST adapters that run over an OkHttp client against one
 * endpoint. The nested Builder merges Gson configurations and fills in a default HTTP client, JSON
 * converter and User-Agent. It also wraps any caller interceptor so every request first gets
 * Accept-Language and User-Agent headers. The client builds a shared default RestAdapter on first
 * use and creates API interfaces from it. Static helpers classify status codes, and
 * resolveUserErrorMessage turns a RetrofitError into display text. Unless turned off, a guard
 * rejects a client whose application context matches the one most recently checked.
 */
package com.allatro.restapi.v1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allatro.restapi.v1.cert.OkClientWithSslProvider;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class AllatroClient {
    static {
        // Runs once when the class loads and sets a system property that points Joda-Time's zone
        // provider at its UTC-only provider, so any zone provider Joda-Time creates afterwards is
        // that one.
        System.setProperty("org.joda.time.DateTimeZone.Provider", "org.joda.time.tz.UTCProvider");
    }

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 20 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 30 * 1000;
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_USER_AGENT = "User-Agent";
    private final AllatroJson json;
    private final Endpoint endpoint;
    private final boolean debug;
    private final String userAgent;
    private final Context context;
    private final Converter converter;
    private final OkClientWithSslProvider httpClientProvider;
    private final RequestInterceptor interceptor;
    private RestAdapter defaultAdapter;

    // Receives the values resolved by Builder.build(); interceptor here is the wrapping one, not
    // the caller's.
    private AllatroClient(Context context, boolean debug, boolean ensureSingleton, Endpoint endpoint, RequestInterceptor interceptor, AllatroJson json, OkClientWithSslProvider httpClientProvider, Converter converter, String userAgent) {
        // Reducing to the application context makes the singleton check compare the same object,
        // whichever Activity or Service built the client.
        context = context.getApplicationContext();
        if (ensureSingleton) {
            SingletonEnforcer.ensure(context);
        }
        // The endpoint is checked only here, so a Builder without endpoint() or defaultBaseUrl()
        // fails at build() with this exception.
        if (endpoint == null) throw new IllegalArgumentException("Endpoint is not definend");

        this.debug = debug;
        this.context = context;
        this.endpoint = endpoint;
        this.json = json;
        this.userAgent = userAgent;
        this.httpClientProvider = httpClientProvider;
        this.interceptor = interceptor;
        this.converter = converter;

        // Adds a User-Agent at the OkHttp level only when the request lacks one, so a header set
        // by the Retrofit interceptor wins. The interceptor is added to the shared client each
        // time a AllatroClient is built on it.
        getHttpClient().interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                if (TextUtils.isEmpty(request.header(HEADER_USER_AGENT))) {
                    return chain.proceed(
                            request.newBuilder().addHeader(HEADER_USER_AGENT, userAgent).build()
                    );
                } else {
                    return chain.proceed(request);
                }
            }
        });
    }

    // Accepts exactly the 2xx range, so 204 is OK and 304 is not. A null response counts as not
    // OK.
    public static boolean isHttpOk(retrofit.client.Response response) {
        if (response == null) return false;
        int code = response.getStatus();
        return code >= 200 && code < 300;
    }

    public static boolean isNotFound(retrofit.client.Response response) {
        return response != null && response.getStatus() == 404;
    }

    // Treats every status from 500 up as a server error, so 503 qualifies too.
    public static boolean isInternalServerError(retrofit.client.Response response) {
        return response != null && response.getStatus() >= 500;
    }

    public static boolean isForbidden(retrofit.client.Response response) {
        return response != null && response.getStatus() == 403;
    }

    public static boolean isNotAuthorized(retrofit.client.Response response) {
        return response != null && response.getStatus() == 401;
    }

    public Gson getGson() {
        return json.gson;
    }

    // Fetched from the provider on each call; the constructor registers its User-Agent interceptor
    // on whatever client this returns.
    public OkHttpClient getHttpClient() {
        return httpClientProvider.getHttpClient();
    }

    public SSLContext getSslContext() throws RemoteException, GeneralSecurityException {
        return httpClientProvider.getSslContext();
    }

    public OkClientWithSslProvider getClientProvider() {
        return httpClientProvider;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    // Returns a fresh, unbuilt builder each time so callers can change settings before build().
    // Logging is FULL only when debug was set.
    public RestAdapter.Builder createRestAdapter() {
        return new RestAdapter.Builder()
                .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(interceptor)
                .setConverter(converter)
                .setClient(httpClientProvider)
                .setEndpoint(endpoint);
    }

    // Built on the first call and then reused for every api() request.
    public RestAdapter getDefaultRestAdapter() {
        if (defaultAdapter == null) {
            defaultAdapter = createRestAdapter().build();
        }
        return defaultAdapter;
    }

    // Creates an implementation of the given Retrofit interface backed by the default adapter;
    // each call creates a new one.
    public <T> T api(Class<T> api) {
        return getDefaultRestAdapter().create(api);
    }

    public String userAgent() {
        return userAgent;
    }

    // Network failures map straight to the connection message without reading a body. Otherwise
    // the body is parsed as JsonApiError. An empty message, a missing or unparsable body, or any
    // other exception falls back to the generic server message.
    public String resolveUserErrorMessage(RetrofitError e) {
        if (e.getKind() == RetrofitError.Kind.NETWORK) return context.getString(R.string.api_error_connection);

        try {
            JsonApiError err = (JsonApiError) e.getBodyAs(JsonApiError.class);
            String msg = err.message();
            return TextUtils.isEmpty(msg) ? context.getString(R.string.api_error_server_default) : msg;
        } catch (Exception ee) {
            Log.w("AllatroApi", "Cannot parse API error", ee);
            return context.getString(R.string.api_error_server_default);
        }
    }

    // Collects settings for an AllatroClient. build() writes its defaults into these same fields,
    // so a second build() reuses the first build's client provider, converter and User-Agent.
    public static class Builder {
        /**
         * Applied to one GsonBuilder in the order added; see build().
         */
        final ArrayList<AllatroGsonConfig> gsonConfigurations = new ArrayList<>(3);
        final Context context;
        boolean debug;
        /**
         * On by default; doNotEnforceSingleton() turns off the same-context check.
         */
        boolean ensureSingleton = true;
        Endpoint endpoint;
        String userAgent;
        OkClientWithSslProvider clientProvider;
        RequestInterceptor interceptor;
        Converter converter;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder doNotEnforceSingleton() {
            ensureSingleton = false;
            return this;
        }

        public Builder endpoint(Endpoint endpoint) {
            if (endpoint == null) throw new IllegalArgumentException("Endpoint cannot be null");
            this.endpoint = endpoint;
            return this;
        }

        public Builder defaultBaseUrl(String baseUrl) {
            return defaultBaseUrl(baseUrl, null);
        }

        public Builder defaultBaseUrl(String baseUrl, String servicePath) {
            if (baseUrl == null) throw new IllegalArgumentException("Base URL cannot be null");
            if (!baseUrl.startsWith("http"))
                throw new IllegalArgumentException("HTTP url expected, got '" + baseUrl + "'");
            return endpoint(new StaticEndpoint(baseUrl, servicePath));
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder clientProvider(OkClientWithSslProvider httpClientProvider) {
            clientProvider = httpClientProvider;
            return this;
        }

        public Builder requestInterceptor(RequestInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder gson(AllatroGsonConfig gsonConfig) {
            if (gsonConfig == null) throw new IllegalArgumentException("Gson config cannot be null");
            gsonConfigurations.add(gsonConfig);
            return this;
        }

        /**
         * Produces "Android client (Linux; <brand> Android <release>;<product> Build/<id>),
         * <package>/<versionName> (<versionCode>)". A null context ends the string with "test"
         * instead of package data. A package the PackageManager cannot find makes the whole result
         * null.
         */
        protected String buildUserAgent(Context context) {
            try {
                StringBuilder b = new StringBuilder();
                b.append("Android client (Linux; ")
                        .append(Build.BRAND)
                        .append(" Android ")
                        .append(Build.VERSION.RELEASE)
                        .append(";")
                        .append(Build.PRODUCT)
                        .append(" Build/").append(Build.ID)
                        .append("), ");

                PackageManager m = context == null ? null : context.getPackageManager();
                if (m != null) {
                    PackageInfo info = m.getPackageInfo(context.getPackageName(), 0);
                    b.append(info.packageName)
                            .append("/")
                            .append(info.versionName)
                            .append(" (")
                            .append(info.versionCode)
                            .append(")");
                } else {
                    b.append("test");
                }

                return b.toString();
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        // en-US // cs-CZ
        private static String acceptLanguageHeader() {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            return country == null || country.length() == 0
                    ? language
                    : language + '-' + country;
        }

        /**
         * Runs for every request, before the caller's interceptor. Because User-Agent is set here,
         * the OkHttp-level interceptor from the AllatroClient constructor finds it present and
         * does not add a second one.
         */
        protected void addBasicHeaders(RequestInterceptor.RequestFacade request) {
            request.addHeader(HEADER_ACCEPT_LANGUAGE, acceptLanguageHeader());
            request.addHeader(HEADER_USER_AGENT, userAgent);
        }

        /**
         * Used only when no client provider was given: 20 s to connect and 30 s to read.
         */
        public static OkHttpClient defaultHttpClient() {
            OkHttpClient client = new OkHttpClient();

            client.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            client.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            return client;
        }

        public AllatroClient build() {
            AllatroGsonConfig gsonConfig;
            // No configs give AllatroJson a null config, and one config is passed through as is.
            // Several are wrapped so each runs in insertion order on the same GsonBuilder: with A
            // added before B, B's settings are applied after A's.
            final int count = gsonConfigurations.size();
            if (count == 0) {
                gsonConfig = null;
            } else if (count == 1) {
                gsonConfig = gsonConfigurations.get(0);
            } else {
                gsonConfig =  new AllatroGsonConfig() {
                    @Override
                    public void onCreateGson(GsonBuilder builder) {
                        for (int i = 0; i < count; i++) {
                            gsonConfigurations.get(i).onCreateGson(builder);
                        }
                    }
                };
            }
            final AllatroJson json = new AllatroJson(gsonConfig);


            if (clientProvider == null)
                clientProvider = new OkClientWithSslProvider.DefaultOkClientWithSslProvider(defaultHttpClient());
            // The default converter uses the Gson built from the merged configs; a converter
            // already in the field is kept instead.
            if (converter == null) converter = new GsonConverter(json.gson);

            // An empty or unset User-Agent is generated here, and the generated value itself may
            // be null (see buildUserAgent).
            if (TextUtils.isEmpty(userAgent)) userAgent = buildUserAgent(context);

            // The caller's interceptor runs after the basic headers, so it can add more headers.
            // The wrapper reads Builder.this.interceptor at each request, not at build time.
            final RequestInterceptor interceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    addBasicHeaders(request);
                    if (Builder.this.interceptor != null) Builder.this.interceptor.intercept(request);
                }
            };

            return new AllatroClient(context, debug, ensureSingleton,
                    endpoint, interceptor, json,
                    clientProvider, converter, userAgent);
        }
    }

    // Keeps only the most recent application context in a static field. ensure() throws when
    // called again with that same context, and a different context replaces it.
    private static final class SingletonEnforcer {
        private static Context usedContext;

        public static void ensure(Context context) {
            // Compares by reference, not equals().
            if (usedContext == context) {
                throw new IllegalStateException("AllatroApi instance is already created");
            } else {
                usedContext = context;
            }
        }
    }
}
