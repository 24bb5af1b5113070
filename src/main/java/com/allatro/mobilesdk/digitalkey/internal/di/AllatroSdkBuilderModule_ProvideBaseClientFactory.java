/*
 * Builds a KcsBaseClient from three inputs: the credentials provider, an AllatroClient and a
 * Logger. Each comes from its own Provider when get() runs and goes straight to the module.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideBaseClient, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideBaseClientFactory implements Factory<KcsBaseClient> {
    private final AllatroSdkBuilderModule module;
    private final Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider;
    /**
     * Several module methods in this package return AllatroClient, so the Provider passed here
     * decides which of them backs the base client.
     */
    private final Provider<AllatroClient> allatroClientProvider;
    private final Provider<Logger> loggerProvider;

    public AllatroSdkBuilderModule_ProvideBaseClientFactory(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
        this.module = module;
        this.credentialsProviderProvider = credentialsProviderProvider;
        this.allatroClientProvider = allatroClientProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public KcsBaseClient get() {
        // Providers are invoked left to right before the module runs: credentials, then client,
        // then logger. A null from the module throws NullPointerException with the message below,
        // and nothing is cached between calls.
        return Preconditions.checkNotNull(module.provideBaseClient(credentialsProviderProvider.get(), allatroClientProvider.get(), loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static alternative to the constructor, taking the same arguments in the same order.
     */
    public static AllatroSdkBuilderModule_ProvideBaseClientFactory create(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
        return new AllatroSdkBuilderModule_ProvideBaseClientFactory(module, credentialsProviderProvider, allatroClientProvider, loggerProvider);
    }
}
