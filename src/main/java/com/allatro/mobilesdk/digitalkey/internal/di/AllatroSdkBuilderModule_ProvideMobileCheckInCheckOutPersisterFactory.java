/*
 * Builds the MobileCheckInCheckOutStatePersister from RxSharedPreferences and a Gson-based
 * converter for PersistedState, both pulled from providers on get(). Its two inputs match the
 * types produced by the RxSharedPreferences and persisted-state converter factories in this
 * package.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideMobileCheckInCheckOutPersister, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory implements Factory<MobileCheckInCheckOutStatePersister> {
    private final AllatroSdkBuilderModule module;
    private final Provider<RxSharedPreferences> rxSharedPreferencesProvider;
    /**
     * The generic type pins this to a converter for PersistedState, so a converter for any other
     * type will not satisfy it at compile time.
     */
    private final Provider<GsonPreferenceConverter<PersistedState>> converterProvider;

    public AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<PersistedState>> converterProvider) {
        this.module = module;
        this.rxSharedPreferencesProvider = rxSharedPreferencesProvider;
        this.converterProvider = converterProvider;
    }

    @Override
    public MobileCheckInCheckOutStatePersister get() {
        // RxSharedPreferences is fetched before the converter, and then the module is called. This
        // repeats on every get(), and a null persister throws NullPointerException.
        return Preconditions.checkNotNull(module.provideMobileCheckInCheckOutPersister(rxSharedPreferencesProvider.get(), converterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static counterpart of the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory create(AllatroSdkBuilderModule module, Provider<RxSharedPreferences> rxSharedPreferencesProvider, Provider<GsonPreferenceConverter<PersistedState>> converterProvider) {
        return new AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory(module, rxSharedPreferencesProvider, converterProvider);
    }
}
