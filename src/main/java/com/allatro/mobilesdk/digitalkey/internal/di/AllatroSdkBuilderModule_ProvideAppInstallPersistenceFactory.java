/*
 * Supplies the AppInstallPersister by handing the module a SharedPreferences and a Gson, both
 * fetched from their providers, and rejects a null result.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.SharedPreferences;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideAppInstallPersistence, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory implements Factory<AppInstallPersister> {
    private final AllatroSdkBuilderModule module;
    private final Provider<SharedPreferences> prefsProvider;
    private final Provider<Gson> gsonProvider;

    /**
     * Stores the module and providers as given; nothing is fetched until get() runs.
     */
    public AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory(AllatroSdkBuilderModule module, Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
        this.module = module;
        this.prefsProvider = prefsProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public AppInstallPersister get() {
        // Each call fetches fresh values from both providers in argument order, preferences first
        // and then Gson, and calls the module again, so this factory caches nothing. A null from
        // the module raises a NullPointerException carrying the message below.
        return Preconditions.checkNotNull(module.provideAppInstallPersistence(prefsProvider.get(), gsonProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory create(AllatroSdkBuilderModule module, Provider<SharedPreferences> prefsProvider, Provider<Gson> gsonProvider) {
        return new AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory(module, prefsProvider, gsonProvider);
    }
}
