/*
 * Supplies a GsonPreferenceConverter for PersistedState by passing the module the Gson from its
 * provider. The check-in/check-out persister factory takes exactly this type.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.providePersistedStateConverter, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory implements Factory<GsonPreferenceConverter<PersistedState>> {
    private final AllatroSdkBuilderModule module;
    /**
     * Called inside get() only, so the Gson used is whatever the provider returns at that moment.
     */
    private final Provider<Gson> gsonProvider;

    public AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public GsonPreferenceConverter<PersistedState> get() {
        // Each call fetches Gson and invokes the module again. A null converter throws
        // NullPointerException rather than reaching the persister.
        return Preconditions.checkNotNull(module.providePersistedStateConverter(gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Same as the constructor.
     */
    public static AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory create(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider) {
        return new AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory(module, gsonProvider);
    }
}
