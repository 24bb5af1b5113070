/*
 * Builds a FolioDownloader from Gson, an OkHttpClient and a Logger, pulling each from its provider
 * when get() runs and handing them to the module.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideFolioDownloader, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideFolioDownloaderFactory implements Factory<FolioDownloader> {
    private final AllatroSdkBuilderModule module;
    /**
     * Gson is also an input to the app-install persister and persisted-state converter factories
     * in this package. Whether they all share one instance depends on how this Provider is scoped.
     */
    private final Provider<Gson> gsonProvider;
    private final Provider<OkHttpClient> okHttpClientProvider;
    private final Provider<Logger> loggerProvider;

    public AllatroSdkBuilderModule_ProvideFolioDownloaderFactory(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Logger> loggerProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
        this.okHttpClientProvider = okHttpClientProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public FolioDownloader get() {
        // Provider calls run in argument order on every get(): Gson, then OkHttp, then the logger.
        // A null from the module throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideFolioDownloader(gsonProvider.get(), okHttpClientProvider.get(), loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static equivalent of the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideFolioDownloaderFactory create(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Logger> loggerProvider) {
        return new AllatroSdkBuilderModule_ProvideFolioDownloaderFactory(module, gsonProvider, okHttpClientProvider, loggerProvider);
    }
}
