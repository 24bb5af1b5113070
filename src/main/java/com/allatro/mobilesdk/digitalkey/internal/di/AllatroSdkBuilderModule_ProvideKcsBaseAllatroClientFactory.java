/*
 * Produces the AllatroClient from the module's provideKcsBaseAllatroClient, using the Context from
 * its provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideKcsBaseAllatroClient, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory implements Factory<AllatroClient> {
    private final AllatroSdkBuilderModule module;
    /**
     * Only the Context is needed, and it is fetched at get() time, not at construction.
     */
    private final Provider<Context> contextProvider;

    public AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public AllatroClient get() {
        // The return type matches the ticket and digital-key client factories, so only wiring
        // separates them; the ticket client factory names its first AllatroClient input
        // allatroBaseClientProvider. A null result throws NullPointerException.
        return Preconditions.checkNotNull(module.provideKcsBaseAllatroClient(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
        return new AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory(module, contextProvider);
    }
}
