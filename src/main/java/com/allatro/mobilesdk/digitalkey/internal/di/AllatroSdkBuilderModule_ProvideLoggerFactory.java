/*
 * Supplies the Logger from the module, built on the LogWriter its provider returns. The base,
 * digital-key and ticket client factories, the folio downloader factory and the SDK builder
 * factory all take this Logger as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.LogWriter;
import com.allatro.android.logger.Logger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideLogger, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideLoggerFactory implements Factory<Logger> {
    private final AllatroSdkBuilderModule module;
    private final Provider<LogWriter> logWriterProvider;

    public AllatroSdkBuilderModule_ProvideLoggerFactory(AllatroSdkBuilderModule module, Provider<LogWriter> logWriterProvider) {
        this.module = module;
        this.logWriterProvider = logWriterProvider;
    }

    @Override
    public Logger get() {
        // Asks the LogWriter provider first and then the module, on every get(). A null Logger
        // throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideLogger(logWriterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static form of the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideLoggerFactory create(AllatroSdkBuilderModule module, Provider<LogWriter> logWriterProvider) {
        return new AllatroSdkBuilderModule_ProvideLoggerFactory(module, logWriterProvider);
    }
}
