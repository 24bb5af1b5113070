/*
 * Builds a KcsTicketClient from two AllatroClient instances, the credentials provider and a
 * Logger. Each is fetched from its provider on get() and passed to the module in a fixed order.
 * Both clients share one type, so only their position tells the base client from the ticket
 * client.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideKcsTicketClient, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideKcsTicketClientFactory implements Factory<KcsTicketClient> {
    private final AllatroSdkBuilderModule module;
    /**
     * First AllatroClient argument to the module, named as the base client.
     */
    private final Provider<AllatroClient> allatroBaseClientProvider;
    /**
     * Second AllatroClient argument, named as the ticket client. Swapping the two providers in the
     * constructor or create() would still compile and silently exchange their roles.
     */
    private final Provider<AllatroClient> allatroTicketClientProvider;
    private final Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider;
    private final Provider<Logger> loggerProvider;

    public AllatroSdkBuilderModule_ProvideKcsTicketClientFactory(AllatroSdkBuilderModule module, Provider<AllatroClient> allatroBaseClientProvider, Provider<AllatroClient> allatroTicketClientProvider, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<Logger> loggerProvider) {
        this.module = module;
        this.allatroBaseClientProvider = allatroBaseClientProvider;
        this.allatroTicketClientProvider = allatroTicketClientProvider;
        this.credentialsProviderProvider = credentialsProviderProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public KcsTicketClient get() {
        // Providers are called left to right: base, ticket, credentials, then logger. A null from
        // the module throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideKcsTicketClient(allatroBaseClientProvider.get(), allatroTicketClientProvider.get(), credentialsProviderProvider.get(), loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Argument order here must match the constructor's, which matters because the two
     * AllatroClient providers share a type.
     */
    public static AllatroSdkBuilderModule_ProvideKcsTicketClientFactory create(AllatroSdkBuilderModule module, Provider<AllatroClient> allatroBaseClientProvider, Provider<AllatroClient> allatroTicketClientProvider, Provider<AllatroSdkCredentialsProvider> credentialsProviderProvider, Provider<Logger> loggerProvider) {
        return new AllatroSdkBuilderModule_ProvideKcsTicketClientFactory(module, allatroBaseClientProvider, allatroTicketClientProvider, credentialsProviderProvider, loggerProvider);
    }
}
