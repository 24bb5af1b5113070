/*
 * Supplies a LogWriter by handing the module the Archivarius from its provider; the logger factory
 * takes this LogWriter as its input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.archivarius.Archivarius;
import com.allatro.android.logger.LogWriter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideLogWriter, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideLogWriterFactory implements Factory<LogWriter> {
    private final AllatroSdkBuilderModule module;
    /**
     * The provider is not called at construction, only inside get().
     */
    private final Provider<Archivarius> archivariusProvider;

    public AllatroSdkBuilderModule_ProvideLogWriterFactory(AllatroSdkBuilderModule module, Provider<Archivarius> archivariusProvider) {
        this.module = module;
        this.archivariusProvider = archivariusProvider;
    }

    @Override
    public LogWriter get() {
        // Each call fetches an Archivarius and calls the module again. A null writer throws
        // NullPointerException rather than reaching the logger.
        return Preconditions.checkNotNull(module.provideLogWriter(archivariusProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideLogWriterFactory create(AllatroSdkBuilderModule module, Provider<Archivarius> archivariusProvider) {
        return new AllatroSdkBuilderModule_ProvideLogWriterFactory(module, archivariusProvider);
    }
}
