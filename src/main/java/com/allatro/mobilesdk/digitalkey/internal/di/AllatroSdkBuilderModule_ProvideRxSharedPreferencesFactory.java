/*
 * Wraps SharedPreferences into RxSharedPreferences through the module, taking the preferences from
 * its provider. The check-in/check-out persister factory consumes the result.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.SharedPreferences;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideRxSharedPreferences, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory implements Factory<RxSharedPreferences> {
    private final AllatroSdkBuilderModule module;
    /**
     * SharedPreferences is also an input of the app-install persister factory; whether both
     * factories see one instance depends on this Provider.
     */
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory(AllatroSdkBuilderModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public RxSharedPreferences get() {
        // Fetches the preferences and then calls the module, on every get(). A null result throws
        // NullPointerException.
        return Preconditions.checkNotNull(module.provideRxSharedPreferences(sharedPreferencesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static form of the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory create(AllatroSdkBuilderModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory(module, sharedPreferencesProvider);
    }
}
