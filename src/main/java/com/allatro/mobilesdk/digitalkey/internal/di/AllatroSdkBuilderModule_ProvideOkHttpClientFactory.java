/*
 * Supplies the OkHttpClient from the module's provideOkHttpClient, with no dependencies beyond the
 * module; the folio downloader factory takes this type as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** Dagger factory for AllatroSdkBuilderModule.provideOkHttpClient, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
    private final AllatroSdkBuilderModule module;

    public AllatroSdkBuilderModule_ProvideOkHttpClientFactory(AllatroSdkBuilderModule module) {
        this.module = module;
    }

    @Override
    public OkHttpClient get() {
        // There is no caching here: each get() calls the module, and a null client throws
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideOkHttpClient(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideOkHttpClientFactory create(AllatroSdkBuilderModule module) {
        return new AllatroSdkBuilderModule_ProvideOkHttpClientFactory(module);
    }
}
