/*
 * Supplies SharedPreferences from the module, built on the Context its provider returns. The
 * app-install persister and RxSharedPreferences factories take this type as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideSharedPreferences, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
    private final AllatroSdkBuilderModule module;
    /**
     * Resolved within get(), not at construction.
     */
    private final Provider<Context> contextProvider;

    public AllatroSdkBuilderModule_ProvideSharedPreferencesFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public SharedPreferences get() {
        // Each call requests a Context and invokes the module. A null SharedPreferences throws
        // NullPointerException before any consumer receives it.
        return Preconditions.checkNotNull(module.provideSharedPreferences(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Same as the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideSharedPreferencesFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
        return new AllatroSdkBuilderModule_ProvideSharedPreferencesFactory(module, contextProvider);
    }
}
