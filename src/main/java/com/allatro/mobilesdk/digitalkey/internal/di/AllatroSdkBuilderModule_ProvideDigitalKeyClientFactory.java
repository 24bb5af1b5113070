/*
 * Builds a DksClient from the credentials provider, an AllatroClient and a Logger. On each get()
 * these are fetched from their providers in that order and passed to the module's
 * provideDigitalKeyClient.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideDigitalKeyClient, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory implements Factory<DksClient> {
    private final AllatroSdkBuilderModule module;
    private final Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider;
    /**
     * Typed only as AllatroClient, so nothing here checks which of the module's AllatroClient
     * bindings is supplied; the caller's wiring decides it.
     */
    private final Provider<AllatroClient> allatroClientProvider;
    private final Provider<Logger> loggerProvider;

    public AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
        this.module = module;
        this.credentialsProviderProvider = credentialsProviderProvider;
        this.allatroClientProvider = allatroClientProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public DksClient get() {
        // Invokes all three providers before the module method on every call. It throws
        // NullPointerException with the message below when the module returns null, rather than
        // handing back a null client.
        return Preconditions.checkNotNull(module.provideDigitalKeyClient(credentialsProviderProvider.get(), allatroClientProvider.get(), loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry with the same argument order as the constructor.
     */
    public static AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory create(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
        return new AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory(module, credentialsProviderProvider, allatroClientProvider, loggerProvider);
    }
}
