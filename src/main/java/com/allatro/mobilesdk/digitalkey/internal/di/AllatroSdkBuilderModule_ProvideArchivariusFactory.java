/*
 * Builds the Archivarius for injection: each get() pulls a Context and an AppInstallPersister from
 * their providers and passes them to the module's provideArchivarius, then rejects a null result.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;

import com.allatro.android.archivarius.Archivarius;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideArchivariusFactory implements Factory<Archivarius> {
    private final AllatroSdkBuilderModule module;
    private final Provider<Context> contextProvider;
    private final Provider<AppInstallPersister> appInstallPersisterProvider;

    public AllatroSdkBuilderModule_ProvideArchivariusFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<AppInstallPersister> appInstallPersisterProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.appInstallPersisterProvider = appInstallPersisterProvider;
    }

    @Override
    public Archivarius get() {
        // Both providers are queried and the module method is called on every get(), so nothing is
        // cached here. A null from the module raises a NullPointerException carrying this message.
        return Preconditions.checkNotNull(
                module.provideArchivarius(contextProvider.get(), appInstallPersisterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Static entry point that does the same as the constructor but returns the factory typed as
     * Factory<Archivarius>.
     */
    public static Factory<Archivarius> create(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<AppInstallPersister> appInstallPersisterProvider) {
        return new AllatroSdkBuilderModule_ProvideArchivariusFactory(module, contextProvider, appInstallPersisterProvider);
    }
}
