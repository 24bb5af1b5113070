/*
 * Dagger factory that builds the Keystore by calling the module's provideKeystore with the current
 * Context from its provider; nothing is cached, so every get runs the module method again.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkModule.provideKeystore, written by hand in the style of the generated ones. */
public final class AllatroSdkModule_ProvideKeystoreFactory implements Factory<Keystore> {
    private final AllatroSdkModule module;
    private final Provider<Context> contextProvider;

    public AllatroSdkModule_ProvideKeystoreFactory(AllatroSdkModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public Keystore get() {
        // A null from the module fails here with a NullPointerException carrying the message
        // below.
        return Preconditions.checkNotNull(module.provideKeystore(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point that only forwards to the constructor.
     */
    public static AllatroSdkModule_ProvideKeystoreFactory create(AllatroSdkModule module, Provider<Context> contextProvider) {
        return new AllatroSdkModule_ProvideKeystoreFactory(module, contextProvider);
    }
}
